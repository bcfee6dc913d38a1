/*
 * Holds the single live connection as a process-wide singleton, with Compose state that the UI
 * reads directly. bind stores the tunnel and control client, and onState and fail report status
 * changes. onMessage decodes JSON messages from the agent and updates the observable lists and
 * flags. disconnect closes both clients and resets everything except lastError. A "hello_ack"
 * message only triggers a command request if bind has already supplied the control client.
 */
package com.ralritro.app.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralritro.app.data.CommandInfo
import com.ralritro.app.data.Computer
import com.ralritro.app.data.MonitorInfo
import com.ralritro.app.data.VncStarted
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Jedna aktivna sesija. Drži tunel i otvorene klijente.
 */
object Session {
    /**
     * Tunnel and control are readable from outside but are set only by bind and cleared only by
     * disconnect.
     */
    var tunnel: SshTunnel? = null
        private set
    var control: ControlClient? = null
        private set

    /**
     * Backed by mutableStateOf, so Compose readers recompose whenever any of these values change.
     */
    var state by mutableStateOf(ControlClient.State.CLOSED)
        private set
    var activeComputer by mutableStateOf<Computer?>(null)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    var commands by mutableStateOf(listOf<CommandInfo>())
        private set

    /** Osetljivost trackpada. */
    var mouseSensitivity by mutableStateOf(1.5f)
    var vnc by mutableStateOf<VncStarted?>(null)
        private set
    var monitors by mutableStateOf(listOf<MonitorInfo>())
        private set
    /** Poslednji ishod instalacije SSH ključa za prikaz u UI. */
    var keyInstall by mutableStateOf<String?>(null)
        private set

    fun clearKeyInstall() { keyInstall = null }
    /**
     * This is true only for OPEN, so FAILED and CLOSED both count as disconnected.
     */
    val isConnected: Boolean get() = state == ControlClient.State.OPEN

    /**
     * bind does not touch state, which arrives separately through onState, but it does clear any
     * error left from an earlier attempt.
     */
    fun bind(tunnel: SshTunnel, control: ControlClient, computer: Computer) {
        this.tunnel = tunnel
        this.control = control
        this.activeComputer = computer
        this.lastError = null
    }

    fun onState(s: ControlClient.State) {
        // Only real transitions are logged, so repeated OPEN reports add no log lines.
        if (s != state) ConnectionLog.info("Stanje: ${state.name} → ${s.name}")
        state = s
    }

    /**
     * This marks the failure without closing anything; closing the tunnel and control is left to
     * disconnect.
     */
    fun fail(t: Throwable) {
        state = ControlClient.State.FAILED
        lastError = t.message ?: t.toString()
    }

    fun onMessage(raw: String) {
        // Text that does not parse, or is not a JSON object, is dropped silently.
        val obj = runCatching { Protocol.parse(raw).jsonObject }.getOrNull() ?: return
        when (obj["t"]?.jsonPrimitive?.content) {
            "commands" -> {
                val arr = obj["commands"]?.jsonArray ?: return
                // Entries that fail to decode are skipped individually, so one bad entry among
                // three still leaves two commands.
                commands = arr.mapNotNull {
                    runCatching { Protocol.json.decodeFromJsonElement(CommandInfo.serializer(), it) }.getOrNull()
                }
            }
            "vnc_screens" -> {
                val arr = obj["monitors"]?.jsonArray ?: return
                monitors = arr.mapNotNull {
                    runCatching { Protocol.json.decodeFromJsonElement(MonitorInfo.serializer(), it) }.getOrNull()
                }
            }
            "vnc_started" -> {
                // A message with no port is ignored, while a missing password becomes an empty
                // string.
                val port = obj["port"]?.jsonPrimitive ?: return
                val pass = obj["password"]?.jsonPrimitive?.content ?: ""
                vnc = VncStarted(port.int, pass)
            }
            "vnc_stopped" -> vnc = null
            "key_installed" -> {
                // If "installed" is missing or not a boolean, it is treated as true.
                val installed = obj["installed"]?.jsonPrimitive?.booleanOrNull ?: true
                keyInstall = if (installed) "SSH ključ instaliran na računar."
                             else "SSH ključ već postoji na računaru."
            }
            "hello_ack" -> control?.listCommands()
        }
    }

    /**
     * lastError is left unchanged here; only bind clears it.
     */
    fun disconnect() {
        control?.close()
        tunnel?.close()
        control = null
        tunnel = null
        activeComputer = null
        commands = emptyList()
        vnc = null
        monitors = emptyList()
        keyInstall = null
        state = ControlClient.State.CLOSED
    }
}
