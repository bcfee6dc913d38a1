package com.ralritro.app.net

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * Kontrolni kanal: WebSocket ka agentu kroz lokalni kraj SSH tunela (127.0.0.1:localPort).
 */
class ControlClient(
    private val localPort: Int,
    private val onStateChange: (State) -> Unit,
    private val onMessage: (String) -> Unit,
) {
    enum class State { CONNECTING, OPEN, CLOSED, FAILED }

    /** Set by close(), so a socket this app closed on purpose reports nothing more. */
    @Volatile
    private var closed = false

    private val socket = object : WebSocketClient(URI("ws://127.0.0.1:$localPort/")) {
        override fun onOpen(handshake: ServerHandshake) {
            ConnectionLog.info("WS: kontrolni kanal otvoren")
            // hello goes out before OPEN is reported to the owner.
            this@ControlClient.send("hello")
            if (!closed) onStateChange(State.OPEN)
        }

        override fun onMessage(message: String) {
            if (!closed) this@ControlClient.onMessage(message)
        }

        override fun onClose(code: Int, reason: String, remote: Boolean) {
            // A close requested through close() stops here without logging or reporting; only
            // closes from the agent or the network reach onStateChange as CLOSED.
            if (closed) return
            ConnectionLog.warn("WS: kanal zatvoren ($code) $reason")
            onStateChange(State.CLOSED)
        }

        // Errors are only logged here; this callback reports no state.
        override fun onError(ex: Exception) {
            ConnectionLog.error("WS: greška", ex)
        }
    }

    /** Blocks until the socket is open; throws when it cannot open. */
    fun connect() {
        // connectBlocking gives false when the handshake fails or ten seconds pass; that becomes
        // an IOException naming the port.
        if (!socket.connectBlocking(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)) {
            throw IOException("Agent na portu $localPort ne odgovara")
        }
    }

    fun listCommands() = send("list_commands")
    fun runCommand(id: String) = send("run_command", "id" to id)
    fun mouseMove(dx: Int, dy: Int) = send("mouse_move", "dx" to dx, "dy" to dy)
    fun click(button: String, double: Boolean = false) = send("click", "button" to button, "double" to double)
    fun scroll(dx: Int = 0, dy: Int = 0) = send("scroll", "dx" to dx, "dy" to dy)
    fun key(key: String) = send("key", "key" to key)
    fun text(text: String) = send("text", "text" to text)
    fun installKey(key: String) = send("install_key", "key" to key)
    fun vncScreens() = send("vnc_screens")
    /** A null monitor asks for all monitors at once. */
    fun vncStart(monitor: Int?) = send("vnc_start", "monitor" to monitor)
    fun vncStop() = send("vnc_stop")

    fun close() {
        // Set before closing, so the onClose this call triggers already sees it.
        closed = true
        runCatching { socket.close() }
    }

    /** Frames sent while the socket is not open are dropped. */
    private fun send(type: String, vararg fields: Pair<String, Any?>) {
        // A frame sent before connect or after close is dropped without an error.
        if (!socket.isOpen) return
        // For example mouseMove(3, -2) sends {"t":"mouse_move","dx":3,"dy":-2}.
        val frame = buildJsonObject {
            put("t", JsonPrimitive(type))
            for ((name, value) in fields) {
                // Numbers and booleans keep their JSON type; anything else goes through String?,
                // where null becomes JSON null, so vncStart(null) sends "monitor":null. Every
                // caller here passes a string, number, boolean or null.
                put(name, when (value) {
                    is Number -> JsonPrimitive(value)
                    is Boolean -> JsonPrimitive(value)
                    else -> JsonPrimitive(value as String?)
                })
            }
        }
        socket.send(frame.toString())
    }

    private companion object {
        const val CONNECT_TIMEOUT_S = 10L
    }
}
