/*
 * Stores the username exactly as typed; surrounding whitespace is trimmed only on save.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class UsernameChangeHandler(
    private val username: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
            username.value = value
        }
}
