/*
 * Renders the lazy-list row for the computer at an index as a ComputerCard and builds its four
 * action callbacks. Password computers open the dialog through passwordFor, and the rest connect
 * in a coroutine on the shared scope. Edit and public-key actions only write the editing and
 * pubKeyText states, while delete also touches the store and KeyManager.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.net.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One row's content. Connecting goes through the password dialog or straight to Connector; edit,
 * public key and delete each have a callback.
 */
private class ComputerItemContent(
  private val items: List<Computer>,
  private val scope: CoroutineScope,
  private val passwordFor: MutableState<Computer?>,
  private val editing: MutableState<Computer?>,
  private val pubKeyText: MutableState<String?>,
  private val store: ComputerStore,
  private val computers: State<List<Computer>>,
) {
  @Composable operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val computer = items[index]
    val onConnect: () -> Unit = {
      if (computer.authType == AuthType.PASSWORD) {
        passwordFor.value = computer
      } else {
        scope.launch {
          Connector.connect(computer)
        }
      }
    }

    // The edit and public-key callbacks are remembered per computer.
    val onEdit: () -> Unit = remember(computer) { { editing.value = computer } }
    // With no keyAlias the tap does nothing; otherwise pubKeyText gets the OpenSSH public key,
    // commented "phone-master:" plus the label.
    val onPubKey: () -> Unit = remember(computer) {
      {
        computer.keyAlias
          ?.let { alias -> pubKeyText.value = KeyManager.openSshPublicKey(alias, "phone-master:" + computer.label) }
      }
    }
    // The store removal is launched asynchronously, but the key deletion runs at once, before that
    // removal completes.
    val onDelete: () -> Unit = {
      scope.launch {
        // The list passed is the snapshot read when the coroutine runs.
        store.remove(computers.value, computer.id)
      }
      computer.keyAlias?.let { alias -> KeyManager.deleteKey(alias) }
    }

    ComputerCard(
      c = computer,
      onConnect = onConnect,
      onEdit = { onEdit() },
      onPubKey = onPubKey,
      onDelete = { onDelete() },
    )
  }
}
