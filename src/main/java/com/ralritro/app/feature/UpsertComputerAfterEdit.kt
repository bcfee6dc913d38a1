/*
 * Saves an edited computer, handing the store the list value current at call time, just as
 * upsertComputer does.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.State

import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore

internal suspend fun upsertComputerAfterEdit(
    store: ComputerStore,
    computer: Computer,
    computers: State<List<Computer>>,
) {
    store.upsert(computers.value, computer)
}
