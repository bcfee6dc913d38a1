/*
 * Installs a key for Session's active computer. It ensures a key pair exists for the computer's
 * alias and persists any newly derived alias in the background. It then calls clearKeyInstall and
 * sends the OpenSSH public key, commented with the computer's label, through Session.control.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.State
import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.net.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeyInstallAction(
    private val scope: CoroutineScope,
    private val store: ComputerStore,
    private val computers: State<List<Computer>>,
) : () -> Unit {
    override fun invoke() {
        // Returns early, doing nothing, when there is no active computer.
        val c = Session.activeComputer ?: return
        val alias = c.keyAlias ?: "pm_${c.id}"
        KeyManager.ensureKey(alias)
        // Persist the generated alias for computers that had none yet.
        if (c.keyAlias == null) {
            scope.launch { store.upsert(computers.value, c.copy(keyAlias = alias)) }
        }
        Session.clearKeyInstall()
        Session.control?.installKey(
            KeyManager.openSshPublicKey(alias, "phone-master:${c.label}")
        )
    }
}
