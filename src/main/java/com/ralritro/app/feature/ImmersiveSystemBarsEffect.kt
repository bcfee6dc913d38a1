/*
 * A disposable-effect result that shows the system bars again when disposed.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ImmersiveSystemBarsEffect(private val controller: WindowInsetsControllerCompat?) :
    DisposableEffectResult {
    /**
     * A null controller makes dispose do nothing.
     */
    override fun dispose() { controller?.show(WindowInsetsCompat.Type.systemBars()) }
}
