package com.ralritro.app.ui

import androidx.navigation.NavHostController

/** Commands screen's back action: pop to the previous screen. */
class CommandsPopBack(private val nav: NavHostController) : () -> Unit {
    /**
     * The Boolean result is ignored, so a pop that removes nothing is silent.
     */
    override fun invoke() {
        nav.popBackStack()
    }
}
