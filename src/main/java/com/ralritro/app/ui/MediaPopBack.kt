package com.ralritro.app.ui

import androidx.navigation.NavHostController

/** Media screen's back action: pop to the previous screen. */
class MediaPopBack(private val nav: NavHostController) : () -> Unit {
    /**
     * The Boolean result is ignored, so a pop that removes nothing is silent.
     */
    override fun invoke() {
        nav.popBackStack()
    }
}
