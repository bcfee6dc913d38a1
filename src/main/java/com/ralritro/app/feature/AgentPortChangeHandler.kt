/*
 * Keeps only the digit characters of edited agent port text, so the stored state is numeric or
 * empty.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class AgentPortChangeHandler(
    private val agentPort: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
                agentPort.value = value.filter { ch -> ch.isDigit() }
            }
}
