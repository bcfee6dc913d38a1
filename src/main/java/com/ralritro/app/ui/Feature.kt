/*
 * Lists the app's feature screens, each pairing a navigation route string with a displayed title
 * and a Material icon. The enum's declaration order is the order any code iterating its entries
 * sees.
 */
package com.ralritro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All three properties are read-only vals, so each constant keeps one fixed route, title and icon
 * for the life of the process.
 */
enum class Feature(val route: String, val title: String, val icon: ImageVector) {
    MOUSE("mouse", "Miš", Icons.Filled.Mouse),
    KEYBOARD("keyboard", "Tastatura", Icons.Filled.Keyboard),
    MEDIA("media", "Mediji", Icons.Filled.MusicNote),
    COMMANDS("commands", "Komande", Icons.Filled.Terminal),
    SPEECH("speech", "Diktiranje", Icons.Filled.Mic),
    SCREEN("screen", "Ekran", Icons.AutoMirrored.Filled.ScreenShare),
}
