/*
 * Shows one full-width button per entry in Session.commands and sends the chosen command's id
 * through Session.control. A command flagged confirm is first stored in local state, which opens a
 * dialog, and only that dialog's confirm button sends it. Because each send uses a safe call,
 * presses do nothing while Session.control is null.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralritro.app.data.CommandInfo
import com.ralritro.app.net.Session
import com.ralritro.app.ui.FeatureScaffold

/**
 * Title and onBack go to FeatureScaffold; below the fixed text, the agent's commands by label. A
 * command marked confirm runs only after the dialog's yes.
 */
@Composable
fun CommandsScreen(onBack: () -> Unit) = FeatureScaffold("Komande", onBack) {
    // Holds the command awaiting confirmation, and null means no dialog is shown. remember keeps
    // it across recompositions.
    var confirming by remember { mutableStateOf<CommandInfo?>(null) }
    Text(
        "Shizuku's own command surface: the start.sh patches, Universal Android Debloater, and the " +
            "binary overlay (skl_scl). UAD's package list is fetched from its public GitHub repo, so the " +
            "device still needs internet for it.",
    )
    Spacer(Modifier.height(12.dp))
    // Buttons appear in list order. A command without the confirm flag is sent at once.
    Session.commands.forEach { command ->
        OutlinedButton(
            onClick = { if (command.confirm) confirming = command else Session.control?.runCommand(command.id) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(command.label) }
    }
    // Every dialog exit resets confirming to null, which removes the dialog on the next
    // recomposition. Confirming also runs the command.
    confirming?.let { command ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text("Pokrenuti „${command.label}”?") },
            confirmButton = {
                TextButton(onClick = { confirming = null; Session.control?.runCommand(command.id) }) { Text("Pokreni") }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { Text("Odustani") } },
        )
    }
}
