/*
 * Text-change callback that writes each new entry into the shared password state.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class PasswordChangeAction(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        password.value = text
    }
}
