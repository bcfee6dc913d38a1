// Test stand-in for the desktop: a real SSH server (sshd-core) with password and authorized_keys login
// and local port forwarding, plus the agent (AgentStandIn); everything on 127.0.0.1, ephemeral ports.
package com.ralritro.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList

private fun command(id: String, label: String, confirm: Boolean) =
    buildJsonObject { put("id", id); put("label", label); put("confirm", confirm) }

class DesktopStandIn(
    val username: String = "user",
    val password: String = "secret",
    val commands: List<JsonObject> = listOf(command("lock", "Zaključaj", false), command("shutdown", "Ugasi", true)),
) : AutoCloseable {
    val authorizedKeys: Path = Files.createTempFile("authorized_keys", "")
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** (x, y, button mask) of every RFB PointerEvent received. */
    val pointerEvents: MutableList<Triple<Int, Int, Int>> = CopyOnWriteArrayList()
    private val sshd = SshServer.setUpDefaultServer()
    private val agent = AgentStandIn(this)
    val sshPort: Int get() = sshd.port
    val agentPort: Int get() = agent.port
    /** SSH sessions the server holds open now. */
    val sshSessions: Int get() = sshd.activeSessions.size

    fun start(): DesktopStandIn {
        sshd.host = "127.0.0.1"
        sshd.port = 0
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider()
        sshd.passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == username && p == password }
        sshd.publickeyAuthenticator = PublickeyAuthenticator { u, k, _ -> u == username && isAuthorized(k) }
        sshd.forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        sshd.start()
        agent.startAndWait()
        return this
    }

    /** A new host key, as after the desktop is reinstalled; later logins see it. */
    fun replaceHostKey() {
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider()
    }

    override fun close() {
        agent.shutdown()
        sshd.stop(true)
        Files.deleteIfExists(authorizedKeys)
    }

    /** Appends an OpenSSH public key line ("ssh-rsa BASE64 comment") to authorized_keys. */
    @Synchronized
    fun authorizeKey(openSshLine: String) {
        Files.writeString(authorizedKeys, openSshLine.trim() + "\n", APPEND)
    }

    /** Adds the key unless its "type base64" part is already there; true if it was added. */
    @Synchronized
    internal fun installKey(openSshLine: String): Boolean {
        fun id(line: String) = line.trim().split(Regex("\\s+")).take(2)
        if (openSshLine.isBlank()) return false
        if (Files.readAllLines(authorizedKeys).any { it.isNotBlank() && id(it) == id(openSshLine) }) return false
        authorizeKey(openSshLine)
        return true
    }

    private fun isAuthorized(key: PublicKey): Boolean = AuthorizedKeyEntry.readAuthorizedKeys(authorizedKeys).any {
        runCatching { KeyUtils.compareKeys(it.resolvePublicKey(null, emptyMap(), PublicKeyEntryResolver.IGNORING), key) }
            .getOrDefault(false)
    }
}
