/*
 * Writes each error message into the shared status, behind a fixed prefix.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

private class RfbErrorStatusUpdate(private val status: MutableState<String>) : (String) -> Unit {
    override fun invoke(message: String) {
        status.value = "Greška: $message"
    }
}
