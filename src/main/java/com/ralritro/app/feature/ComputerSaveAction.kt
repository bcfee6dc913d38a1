/*
 * Builds a Computer from the form's state and passes it to onSave, reusing the existing id or
 * generating a random UUID for a new entry.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState
import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import java.util.UUID

internal class ComputerSaveAction(
    private val existing: Computer?,
    private val onSave: (Computer) -> Unit,
    private val authType: MutableState<AuthType>,
    private val label: MutableState<String>,
    private val host: MutableState<String>,
    private val sshPort: MutableState<String>,
    private val username: MutableState<String>,
    private val agentPort: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
            val id = existing?.id ?: UUID.randomUUID().toString()
            val keyAlias = when (authType.value) {
                // Key auth reuses the saved alias or derives one from the id (id abc gives
                // pm_abc), and ensures that key exists before saving.
                AuthType.KEY -> (existing?.keyAlias ?: "pm_$id").also { KeyManager.ensureKey(it) }
                // Password auth keeps any earlier alias unchanged and creates no key.
                AuthType.PASSWORD -> existing?.keyAlias
            }
            onSave(
                Computer(
                    id = id,
                    label = label.value.trim(),
                    host = host.value.trim(),
                    sshPort = sshPort.value.toIntOrNull() ?: 22,
                    username = username.value.trim(),
                    authType = authType.value,
                    agentPort = agentPort.value.toIntOrNull() ?: 8765,
                    keyAlias = keyAlias,
                )
            )
        }
}
