/*
 * Tests Connector and Session without the UI: password login through the tunnel to the agent, key
 * login, three failing logins, host key pinning, and disconnect followed by reconnect.
 * startDesktop also points Connector.knownHosts at the app's files dir, and tearDown disconnects
 * Session before closing the desk.
 */
package com.ralritro.app

import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.AuthType
import com.ralritro.app.net.ConnectionLog
import com.ralritro.app.net.Connector
import com.ralritro.app.net.ControlClient.State
import com.ralritro.app.net.Session
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val desk = startDesktop()

    @After
    fun tearDown() {
        Session.disconnect()
        desk.close()
    }

    @Test
    fun passwordComputerConnectsThroughTunnelAndAgentListsCommands() {
        desk.connect()
        assertEquals(State.OPEN, Session.state)
        assertEquals(listOf("Zaključaj", "Ugasi"), Session.commands.map { it.label })
        assertEquals(1, desk.received("hello").size)
        // One connection sends hello and list_commands exactly once each.
        assertEquals(1, desk.received("list_commands").size)
    }

    @Test
    fun keyLoginWithKeystoreKeyConnects() {
        KeyManager.ensureKey("conn_key")
        desk.authorizeKey(KeyManager.openSshPublicKey("conn_key"))
        runBlocking { Connector.connect(desk.computer(AuthType.KEY, "conn_key")).getOrThrow() }
        waitFor { Session.commands.isNotEmpty() }
        assertEquals(State.OPEN, Session.state)
    }

    @Test
    fun wrongPasswordKeyWithoutAliasAndSilentAgentFailWithReasonLogged() {
        // Binding port 0 yields a free port; closing it at once leaves nothing listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A wrong password, key login with no alias and no password, and a right login whose agent
        // port has nothing listening.
        val cases = listOf(
            desk.computer() to "wrong",
            desk.computer(AuthType.KEY) to null,
            desk.computer().copy(agentPort = closedPort) to desk.password,
        )
        for ((computer, password) in cases) {
            // Cleared per case, so the error-entry check sees only this attempt.
            ConnectionLog.clear()
            val result = runBlocking { Connector.connect(computer, password) }
            assertTrue(result.isFailure)
            assertEquals(State.FAILED, Session.state)
            val reason = result.exceptionOrNull()!!.message!!
            assertEquals(reason, Session.lastError)
            assertTrue(ConnectionLog.entries.any { it.level == ConnectionLog.Level.ERROR && reason in it.message })
            // A failed attempt must also leave no open SSH session on the desk.
            waitFor { desk.sshSessions == 0 } // the failed login's SSH connection is closed
        }
    }

    @Test
    fun hostKeyFromFirstLoginIsKeptAndAChangedOneIsRefused() {
        desk.connect()
        Session.disconnect()
        // The first connect recorded the host key; once the desk changes it, the same login must
        // fail with "host key" in the error.
        desk.replaceHostKey()
        val result = runBlocking { Connector.connect(desk.computer(), desk.password) }
        assertTrue(result.isFailure)
        assertEquals(State.FAILED, Session.state)
        assertTrue(Session.lastError!!, "host key" in Session.lastError!!)
        waitFor { desk.sshSessions == 0 }
    }

    @Test
    fun disconnectClosesAllAndReconnectWorks() {
        desk.connect()
        val forwardPort = Session.tunnel!!.localPort
        Session.disconnect()
        // After disconnect nothing listens on the old forwarded port, so opening a socket there
        // throws.
        assertThrows(IOException::class.java) { Socket("127.0.0.1", forwardPort).close() }
        assertEquals(State.CLOSED, Session.state)
        assertTrue(Session.commands.isEmpty())
        assertNull(Session.control)
        assertNull(Session.tunnel)
        desk.connect()
        assertEquals(State.OPEN, Session.state)
        // The count spans both connections: one hello each.
        assertEquals(2, desk.received("hello").size)
    }
}
