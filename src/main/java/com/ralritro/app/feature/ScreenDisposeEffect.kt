/*
 * A disposable-effect result that closes the held RFB client and then asks the control client to
 * stop VNC.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ralritro.app.net.ControlClient
import com.ralritro.app.vnc.RfbClient

private class ScreenDisposeEffect(
    private val control: ControlClient?,
    private val clientState: MutableState<RfbClient?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Close runs before vncStop, and each call is skipped when its target is null.
        clientState.value?.close(); control?.vncStop()
    }
}
