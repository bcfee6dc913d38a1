/*
 * Sets showAdd to true so that composables reading this state recompose.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

internal class ShowAddAction(
    private val showAdd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        showAdd.value = true
                    }
}
