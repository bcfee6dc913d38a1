/*
 * Draws an auto-mirrored back-arrow icon button that calls onBack when tapped, so the arrow flips
 * direction in right-to-left layouts.
 */
package com.ralritro.app.feature

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ConnectScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "nazad")
                    }
}
