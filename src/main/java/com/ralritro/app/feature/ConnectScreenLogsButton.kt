/*
 * Draws a bug-report icon button inside a row. Tapping it only sets showLogs to true, so showing
 * the logs and resetting the flag are left to whoever reads that state.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ConnectScreenLogsButton(showLogs: MutableState<Boolean>) {
    IconButton(onClick = { showLogs.value = true }) {
                        Icon(Icons.Filled.BugReport, contentDescription = "logs")
                    }
}
