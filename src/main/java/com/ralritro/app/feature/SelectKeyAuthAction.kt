/*
 * Sets the form's auth type to KEY, so saving ensures that a key exists.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState
import com.ralritro.app.data.AuthType

internal class SelectKeyAuthAction(
    private val authType: MutableState<AuthType>,
) : () -> Unit {
    override fun invoke() {
                    authType.value = AuthType.KEY
                }
}
