/*
 * Sets the form's auth type to PASSWORD, so saving keeps any earlier alias without creating a key.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState
import com.ralritro.app.data.AuthType

internal class SelectPasswordAuthAction(
    private val authType: MutableState<AuthType>,
) : () -> Unit {
    override fun invoke() {
                    authType.value = AuthType.PASSWORD
                }
}
