/*
 * Sets the shared showLogs state to true whenever invoked.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState

private class ShowLogsOn(private val showLogs: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLogs.value = true
    }
}
