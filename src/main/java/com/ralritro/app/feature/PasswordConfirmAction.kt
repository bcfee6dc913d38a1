/*
 * Passes the password state's value, read at click time, to the confirm callback.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class PasswordConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() = onConfirm(password.value)
}
