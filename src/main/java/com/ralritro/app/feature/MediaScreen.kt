package com.ralritro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ralritro.app.net.Connector
import com.ralritro.app.net.Session
import com.ralritro.app.ui.FeatureScaffold

// Quick actions + virtual keyboard.

@Composable
fun MediaScreen(onBack: () -> Unit) {
    var typed by remember { mutableStateOf("") }
    FeatureScaffold(title = "Mediji / zvuk", onBack = onBack) {
        // Quick playback buttons
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            MediaButton(Icons.Default.SkipPrevious, "Prethodna") { Connector.key("XF86AudioPrev") }
            MediaButton(Icons.Default.PlayArrow, "Play") { Connector.key("XF86AudioPlay") }
            MediaButton(Icons.Default.Pause, "Pauza") { Connector.key("XF86AudioPause") }
            MediaButton(Icons.Default.SkipNext, "Sledeća") { Connector.key("XF86AudioNext") }
        }
        // Volume
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            MediaButton(Icons.Default.VolumeDown, "JaČina -") { Connector.key("XF86AudioLowerVolume") }
            MediaButton(Icons.Default.VolumeUp, "JaČina +") { Connector.key("XF86AudioRaiseVolume") }
            MediaButton(Icons.Default.VolumeOff, "Mute") { Connector.key("XF86AudioMute") }
        }
        Spacer(Modifier.height(16.dp))
        // The Box takes the full width and height that the scaffold offers, and the text field
        // stretches to fill it.
        Box(Modifier.fillMaxWidth().fillMaxHeight()) {
            OutlinedTextField(
                value = typed, onValueChange = { typed = sendTyped(typed, it) }, Modifier.fillMaxSize(),
                placeholder = { Text("Piši tekst (šalje na PC vol..）") }
            )
        }
    }
}

/**
 * The RowScope receiver means this can only be called inside a Row, and that is what makes
 * Modifier.weight available below.
 */
@Composable
private fun RowScope.MediaButton(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // weight(1f) gives each button an equal share of its row, so the three volume buttons come out
    // wider than the four playback buttons.
    Button(onClick = onClick, modifier = Modifier.weight(1f).height(64.dp)) {
        // The buttons show only an icon, so desc is the only text that accessibility services read
        // out.
        Icon(icon, contentDescription = desc)
    }
}

/**
 * Sends the change from [old] to [new] as typing: one BackSpace per character removed after their
 * common prefix, then the characters added. Returns [new], the field's text.
 */
private fun sendTyped(old: String, new: String): String {
    val kept = old.commonPrefixWith(new).length
    repeat(old.length - kept) { Connector.key("BackSpace") }
    if (new.length > kept) Session.control?.text(new.substring(kept))
    return new
}
