/*
 * Copies each incoming status message unchanged into the shared status state.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

private class RfbStatusUpdate(private val status: MutableState<String>) : (String) -> Unit {
    override fun invoke(message: String) {
        status.value = message
    }
}
