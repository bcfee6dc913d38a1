package com.ralritro.app.feature

import androidx.compose.runtime.State
import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.net.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves the active computer switched to key login. Without a keyAlias, "pm_<id>" is derived from
 * the id and its key is created before the save.
 */
internal class SaveActiveComputer(
  private val scope: CoroutineScope,
  private val store: ComputerStore,
  private val computers: State<List<Computer>>,
) : () -> Unit {
  override fun invoke() {
    // Without an active computer nothing is saved and no key is created.
    val active = Session.activeComputer ?: return
    // An existing keyAlias is kept. Otherwise one is derived from the id (id 7 gives "pm_7") and
    // its key is ensured before the save is launched.
    val alias = active.keyAlias ?: ("pm_${active.id}".also { KeyManager.ensureKey(it) })
    scope.launch {
      store.upsert(computers.value, active.copy(authType = AuthType.KEY, keyAlias = alias))
    }
  }
}
