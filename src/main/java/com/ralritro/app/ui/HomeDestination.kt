/*
 * Shows the home screen and turns its two callbacks into navigation calls on one shared
 * NavHostController.
 */
package com.ralritro.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Home destination. Navigation intents are split into dedicated functors. */
class HomeDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onOpen navigates to whatever route the chosen Feature carries, while onConnect always
        // navigates to the fixed "connect" route.
        HomeScreen(
            onOpen = HomeFeatureNavigate(nav),
            onConnect = HomeConnectNavigate(nav),
        )
    }
}
