/*
 * Stores host text exactly as typed; the save action trims it later.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class HostChangeHandler(
    private val host: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        host.value = value
    }
}
