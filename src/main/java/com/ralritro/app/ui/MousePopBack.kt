package com.ralritro.app.ui

import androidx.navigation.NavHostController

/** Mouse screen's back action: pop to the previous screen. */
class MousePopBack(private val nav: NavHostController) : () -> Unit {
    /**
     * The Boolean result is ignored, so a pop that removes nothing is silent.
     */
    override fun invoke() {
        nav.popBackStack()
    }
}
