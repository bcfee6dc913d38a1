// Test stand-in for the desktop: the agent, a WebSocket server on 127.0.0.1 speaking JSON text frames
// (field "t" is the type); records every received object in DesktopStandIn.events.
package com.ralritro.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AgentStandIn(private val desk: DesktopStandIn) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val ready = CountDownLatch(1)
    private var vnc: RfbStandIn? = null
    /**
     * The two monitors are fixed values, 64x48 at x 0 and 32x24 at x 64, not the screens of a real
     * desktop.
     */
    private val monitors = listOf(monitor(0, "DP-1", 64, 48, 0), monitor(1, "HDMI-1", 32, 24, 64))

    private fun monitor(index: Int, name: String, w: Int, h: Int, x: Int) = buildJsonObject {
        put("index", index); put("name", name); put("width", w); put("height", h); put("x", x); put("y", 0)
    }

    private fun reply(t: String, body: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("t", t); body() }

    fun startAndWait() {
        isReuseAddr = true
        start()
        check(ready.await(10, TimeUnit.SECONDS)) { "agent stand-in did not start" }
    }

    fun shutdown() {
        stopVnc()
        stop(1000)
    }

    @Synchronized
    private fun stopVnc() {
        vnc?.stop()
        vnc = null
    }

    @Synchronized
    private fun startVnc(monitor: Int?): RfbStandIn {
        stopVnc()
        val m = monitor?.let { monitors.getOrNull(it) }
        // A missing or out-of-range monitor index gives a fixed 96x48 screen. A missing index is
        // passed on as screen 2.
        val (w, h) = if (m == null) 96 to 48 else m["width"]!!.jsonPrimitive.int to m["height"]!!.jsonPrimitive.int
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val password = (1..8).map { chars.random() }.joinToString("")
        return RfbStandIn(w, h, password, monitor ?: 2, desk.pointerEvents).also { vnc = it }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val m = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        desk.events.add(m)
        val answer: JsonObject = when (m["t"]?.jsonPrimitive?.content) {
            "hello" -> reply("hello_ack")
            "list_commands" -> reply("commands") { put("commands", JsonArray(desk.commands)) }
            "install_key" -> reply("key_installed") {
                put("installed", desk.installKey(m["key"]?.jsonPrimitive?.content.orEmpty()))
            }
            "vnc_screens" -> reply("vnc_screens") { put("monitors", JsonArray(monitors)) }
            "vnc_start" -> startVnc(m["monitor"]?.jsonPrimitive?.intOrNull)
                .let { reply("vnc_started") { put("port", it.port); put("password", it.password) } }
            "vnc_stop" -> { stopVnc(); reply("vnc_stopped") }
            else -> return
        }
        conn.send(answer.toString())
    }

    override fun onStart() = ready.countDown()
    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {}
    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception?) {}
}
