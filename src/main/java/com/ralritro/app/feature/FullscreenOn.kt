/*
 * Sets the shared fullscreen state to true whenever invoked.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

private class FullscreenOn(private val fullscreen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fullscreen.value = true
    }
}
