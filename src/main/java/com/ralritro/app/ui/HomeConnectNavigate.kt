package com.ralritro.app.ui

import androidx.navigation.NavHostController

/** `HomeScreen` callback: navigate to the connection screen. */
class HomeConnectNavigate(private val nav: NavHostController) : () -> Unit {
    /**
     * The literal "connect" must match the route registered for the connection screen.
     */
    override fun invoke() = nav.navigate("connect")
}
