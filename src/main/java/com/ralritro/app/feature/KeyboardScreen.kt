/*
 * Shows a screen of buttons, each sending one named key or key combination to the desktop through
 * Connector.key. Labels and keysyms come from a fixed list of pairs laid out in rows of
 * equal-width buttons inside the shared feature scaffold.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralritro.app.net.Connector
import com.ralritro.app.ui.FeatureScaffold

// Button label paired with the X11 keysym sent to the desktop.
private val SPECIAL_KEYS = listOf(
    "Enter" to "Return", "Backspace" to "BackSpace", "Tab" to "Tab", "Esc" to "Escape",
    "Delete" to "Delete", "↑" to "Up", "↓" to "Down", "←" to "Left", "→" to "Right",
    "Home" to "Home", "End" to "End", "PgUp" to "Page_Up", "PgDn" to "Page_Down",
    "Ctrl+C" to "ctrl+c", "Ctrl+V" to "ctrl+v", "Ctrl+X" to "ctrl+x", "Ctrl+Z" to "ctrl+z",
    "Ctrl+A" to "ctrl+a", "Ctrl+S" to "ctrl+s", "Alt+Tab" to "alt+Tab", "Super" to "super",
)

@Composable
fun KeyboardScreen(onBack: () -> Unit) = FeatureScaffold("Tastatura", onBack) {
    Text("Trimite taste speciale pe desktop (X11 XTEST).", fontSize = 13.sp)
    Spacer(Modifier.height(12.dp))
    // chunked(4) splits the 21 pairs into five full rows of four plus a last row holding only
    // Super.
    SPECIAL_KEYS.chunked(4).forEach { rowKeys ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every button gets weight 1, so the lone button in the last row stretches across the
            // whole width.
            rowKeys.forEach { (label, sym) ->
                Button(onClick = { Connector.key(sym) }, modifier = Modifier.weight(1f)) { Text(label) }
            }
        }
    }
}
