/*
 * Builds the rows of a lazy list from the current computers list, one card per computer, and
 * connects each card's callbacks to shared dialog state and to the store. Connecting and editing
 * only set one of the shared mutable states or start a connection, while key lookup, saving and
 * deleting run as coroutines on the given scope. After a save or delete completes, a per-row
 * counter is bumped so the card is rebuilt.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.net.Connector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectScreenItems(
    private val computers: State<List<Computer>>,
    private val scope: CoroutineScope,
    private val passwordFor: MutableState<Computer?>,
    private val editing: MutableState<Computer?>,
    private val pubKeyText: MutableState<String?>,
    private val store: ComputerStore,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = computers.value
        lazyColumn.items(list) { computer ->
            var force by remember { mutableIntStateOf(0) }
            // Keying on both the id and the counter means each bump after a save or delete yields
            // a new key, so state remembered inside the card is dropped and created afresh.
            key(computer.id, force) {
                ComputerCard(
                    c = computer,
                    onConnect = {
                        if (computer.username.isBlank()) {
                            editing.value = computer
                        } else if (computer.authType == AuthType.PASSWORD) {
                            passwordFor.value = computer
                        } else {
                            scope.launch { Connector.connect(computer, "") }
                        }
                    },
                    onPubKey = {
                        scope.launch {
                            // A computer with no key alias returns early from the launch, leaving
                            // the shown key text unchanged.
                            pubKeyText.value = KeyManager.openSshPublicKey(computer.keyAlias ?: return@launch)
                        }
                    },
                    onEdit = { editing.value = it },
                    onEditSaved = {
                        scope.launch {
                            // The list snapshot is read when the coroutine runs, and the counter
                            // is bumped only after the upsert returns.
                            store.upsert(computers.value, it)
                            force++
                        }
                    },
                    onDelete = {
                        scope.launch {
                            store.remove(computers.value, it.id)
                            // The stored key is deleted only if the computer has an alias, and
                            // only after the store removal has returned.
                            it.keyAlias?.let(KeyManager::deleteKey)
                            force++
                        }
                    },
                )
            }
        }
    }
}
