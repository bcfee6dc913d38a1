/*
 * Shows the connection log in a dialog, with each entry colored by its level, plus buttons to copy
 * the whole log to the clipboard, clear it, or close. Entries are read straight from
 * ConnectionLog.entries, and the scroll effect is keyed on their count, so any change in size
 * re-runs it.
 */
package com.ralritro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.ralritro.app.net.ConnectionLog

@Composable
fun LogsDialog(onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val entries = ConnectionLog.entries
    val listState = rememberLazyListState()

    // Keep the newest entry in view whenever the log grows or shrinks.
    LaunchedEffect(entries.size) {
        // The last index is size - 1, so with 5 entries it scrolls to item 4. The emptiness guard
        // stops it from asking for index -1 after the log is cleared.
        if (entries.isNotEmpty()) listState.animateScrollToItem(entries.size - 1)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Connection log") },
        text = {
            Box(Modifier.fillMaxWidth().height(380.dp), contentAlignment = Alignment.TopStart) {
                if (entries.isEmpty()) {
                    Text("Nema logova još — pokušaj konekciju.")
                } else {
                    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Items are addressed by index, and each entry is looked up fresh from the
                        // log at that index.
                        items(entries.size) { i ->
                            val e = entries[i]
                            // A when expression must cover every case, so these three branches
                            // cover every Level value: errors use the error color, warnings use
                            // tertiary, and info uses onSurface.
                            val color = when (e.level) {
                                ConnectionLog.Level.ERROR -> MaterialTheme.colorScheme.error
                                ConnectionLog.Level.WARN -> MaterialTheme.colorScheme.tertiary
                                ConnectionLog.Level.INFO -> MaterialTheme.colorScheme.onSurface
                            }
                            Text(
                                text = "${e.time}  ${e.message}",
                                color = color,
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The copied text comes from ConnectionLog.asText(), not from the rows shown here.
                // Both action buttons are disabled while the log is empty.
                TextButton(
                    onClick = { clipboard.setText(AnnotatedString(ConnectionLog.asText())) },
                    enabled = entries.isNotEmpty(),
                ) { Text("Kopiraj") }
                // Clearing changes entries.size, which re-runs the scroll effect, and its guard
                // then skips scrolling.
                TextButton(
                    onClick = { ConnectionLog.clear() },
                    enabled = entries.isNotEmpty(),
                ) { Text("Očisti") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zatvori") } },
    )
}
