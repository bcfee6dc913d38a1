/*
 * Shows the keyboard screen for its navigation entry and gives it a back callback that pops the
 * shared NavHostController's back stack.
 */
package com.ralritro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralritro.app.feature.KeyboardScreen

/** Keyboard destination. Navigation is split into a dedicated functor. */
class KeyboardDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scope and entry are not read, so the screen gets no route arguments, only a pop-back
        // functor bound to nav.
        KeyboardScreen(onBack = KeyboardPopBack(nav))
    }
}
