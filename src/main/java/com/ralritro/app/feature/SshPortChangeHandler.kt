/*
 * Keeps only the digits of edited SSH port text; empty text saves as port 22.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class SshPortChangeHandler(
    private val sshPort: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        sshPort.value = value.filter { ch -> ch.isDigit() }
    }
}
