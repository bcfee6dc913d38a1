package com.ralritro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import com.ralritro.app.net.Connector
import com.ralritro.app.net.Session
import com.ralritro.stubs.AndroidKeyStoreStandIn
import com.ralritro.stubs.DesktopStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail

/** Starts the desktop stand-in, with the Keystore stand-in installed and known_hosts set as MainActivity sets it. */
fun startDesktop(): DesktopStandIn {
    AndroidKeyStoreStandIn.install()
    Connector.knownHosts = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "known_hosts")
    return DesktopStandIn().start()
}

/** A computer that points at the desktop stand-in. */
fun DesktopStandIn.computer(authType: AuthType = AuthType.PASSWORD, keyAlias: String? = null, id: String = "pc1") =
    Computer(id, "Radni sto", "127.0.0.1", sshPort, username, authType, agentPort, keyAlias)

/** Connects the app by password, as the Connect screen does, and waits for the agent's commands. */
fun DesktopStandIn.connect() {
    runBlocking { Connector.connect(computer(), password).getOrThrow() }
    waitFor { Session.commands.isNotEmpty() }
}

/** The events of one type that the agent stand-in received. */
fun DesktopStandIn.received(type: String): List<JsonObject> = events.filter { it["t"]?.jsonPrimitive?.content == type }

fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
