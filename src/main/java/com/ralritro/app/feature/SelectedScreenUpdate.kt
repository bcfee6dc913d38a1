/*
 * Stores each chosen screen index, as given, in the shared selected-screen state.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

private class SelectedScreenUpdate(private val selectedScreen: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(screen: Int) {
        selectedScreen.value = screen
    }
}
