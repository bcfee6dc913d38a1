package com.ralritro.app.ui

import androidx.navigation.NavHostController

/** `HomeScreen` callback: navigate to a feature's route. */
class HomeFeatureNavigate(private val nav: NavHostController) : (Feature) -> Unit {
    /**
     * The route must exist in the nav graph, or navigate throws. Each call pushes another entry.
     */
    override fun invoke(feature: Feature) = nav.navigate(feature.route)
}
