/*
 * Picks the connect button text from the shared Session state. OPEN and CONNECTING each get their
 * own label, but only when isActive is true; every other case shows the default label.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralritro.app.net.ControlClient
import com.ralritro.app.net.Session

@Composable
internal fun RowScope.ConnectButtonLabel(isActive: Boolean) {
    Text(
                        if (isActive && Session.state == ControlClient.State.OPEN) "Povezano"
                        else if (isActive && Session.state == ControlClient.State.CONNECTING) "Povezivanje…"
                        else "Konektuj"
                    )
}
