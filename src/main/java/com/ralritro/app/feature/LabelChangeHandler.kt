/*
 * Stores label text exactly as typed; the save action trims it later.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class LabelChangeHandler(
    private val label: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        label.value = value
    }
}
