/*
 * Shows the connection screen for its navigation entry. It passes along the injected ComputerStore
 * and a back callback that pops the NavHostController's back stack.
 */
package com.ralritro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.feature.ConnectScreen

/** Connection destination. Navigation is split into a dedicated functor. */
class ConnectDestination(
    private val store: ComputerStore,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The store goes to the screen unchanged. Scope and entry are not read, so no route
        // arguments reach the screen.
        ConnectScreen(store = store, onBack = ConnectPopBack(nav))
    }
}
