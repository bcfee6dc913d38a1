/*
 * Opens an authenticated SSH connection to a computer and exposes the remote agent port on an
 * OS-chosen loopback port, forwarded on a daemon thread. open must succeed before openForward,
 * which adds more independent forwards over the same client. close shuts the extra forwards first,
 * then the main forwarder, then the SSH client. localPort holds the main forward's port once open
 * returns. Host keys are checked against the given known_hosts file.
 */
package com.ralritro.app.net

import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.PublicKey
import kotlin.concurrent.thread
import net.schmizz.sshj.Config
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder
import net.schmizz.sshj.connection.channel.direct.Parameters
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts
import net.schmizz.sshj.userauth.keyprovider.KeyProvider

/**
 * SSH konekcija ka računaru + lokalni port-forward 127.0.0.1:<freePort> →
 * <host>:<agentPort>.
 */
class SshTunnel(private val computer: Computer, private val knownHosts: File) {
    /**
     * Set only after authentication succeeds, so it is null before open, after a failed open, and
     * after close.
     */
    private var ssh: SSHClient? = null
    private var forwarder: LocalPortForwarder? = null
    private var forwardThread: Thread? = null
    /** Dodatni forwardi otvoreni kroz openForward; zatvaraju se u close(). */
    private val extraForwarders = ArrayList<LocalPortForwarder>()
    /**
     * Stays 0 until open binds the socket, and close does not reset it.
     */
    var localPort: Int = 0
        private set

    /**
     * @param password lozinka ako computer.authType == PASSWORD
     * @param keyProvider privatni ključ ako authType == KEY
     */
    @Throws(IOException::class)
    fun open(password: String? = null, keyProvider: KeyProvider? = null) {
        // These checks run before any network activity and throw IllegalArgumentException on bad
        // input.
        require(computer.host.isNotBlank()) { "Host nije unet" }
        require(computer.sshPort in 1..65535) { "Neispravan SSH port: ${computer.sshPort}" }
        require(computer.agentPort in 1..65535) { "Neispravan agent port: ${computer.agentPort}" }
        val client = SSHClient(sshConfig())
        // Ključ hosta se pamti u knownHosts pri prvoj vezi; promenjen ključ se odbija.
        client.addHostKeyVerifier(object : OpenSSHKnownHosts(knownHosts) {
            // Called for hosts missing from the file; it appends the host name, key type and key,
            // then returns true to accept the connection.
            override fun hostKeyUnverifiableAction(hostname: String, key: PublicKey): Boolean {
                write(HostEntry(null, hostname, KeyType.fromKey(key), key))
                return true
            }
        })
        ConnectionLog.info("SSH: povezivanje na ${computer.host}:${computer.sshPort}…")
        client.connect(computer.host, computer.sshPort)
        ConnectionLog.info("SSH: transport uspostavljen")
        try {
            when (computer.authType) {
                AuthType.PASSWORD -> {
                    // A null password is sent as an empty string.
                    client.authPassword(computer.username, password ?: "")
                    ConnectionLog.info("SSH: autentifikacija lozinkom OK (${computer.username})")
                }
                AuthType.KEY -> {
                    // This check throws inside the try block, so the already connected client is
                    // still disconnected.
                    require(keyProvider != null) { "authType=KEY zahteva keyProvider" }
                    client.authPublickey(computer.username, keyProvider)
                    ConnectionLog.info("SSH: autentifikacija ključem OK (${computer.username})")
                }
            }
        } catch (e: Exception) {
            // Neuspela prijava: klijent još nije u ssh, pa ga close() ne bi zatvorio.
            runCatching { client.disconnect() }
            // The original exception reaches the caller after cleanup.
            throw e
        }
        ssh = client

        // Slobodan lokalni port dodeljuje OS; isti socket se predaje forwarderu.
        val serverSocket = ServerSocket()
        serverSocket.reuseAddress = true
        serverSocket.bind(InetSocketAddress("127.0.0.1", 0))
        localPort = serverSocket.localPort
        check(localPort in 1..65535) { "Lokalni port nije dodeljen (dobijeno $localPort)" }
        // The forwarder receives the already bound socket, so nothing else can take the port
        // between choosing and listening.
        forwarder = client.newLocalPortForwarder(
            Parameters("127.0.0.1", localPort, computer.host, computer.agentPort),
            serverSocket,
        )
        // listen blocks while serving connections, so it runs on a daemon thread, and anything it
        // throws is logged instead of propagating.
        forwardThread = thread(name = "ssh-forward", isDaemon = true) {
            try { forwarder?.listen() } catch (t: Throwable) {
                ConnectionLog.error("SSH: greška u port-forward niti", t)
            }
        }
        ConnectionLog.info("SSH: tunel spreman 127.0.0.1:$localPort → ${computer.host}:${computer.agentPort}")
    }

    /**
     * Otvori DODATNI nezavisan forward do `remoteHost`:`remotePort` i vrati lokalni port.
     */
    fun openForward(remoteHost: String, remotePort: Int): Int {
        // This throws IllegalStateException if open has not completed or close has already run.
        val client = ssh ?: error("SSH nije povezan")
        require(remotePort in 1..65535) { "Neispravan remote port: $remotePort" }
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress("127.0.0.1", 0))
        // Each call binds its own socket, so two calls return two different local ports.
        val port = ss.localPort
        val fwd = client.newLocalPortForwarder(
            Parameters("127.0.0.1", port, remoteHost, remotePort), ss,
        )
        // The list is guarded by its own monitor, which close also takes, so adding and closing do
        // not interleave.
        synchronized(extraForwarders) { extraForwarders.add(fwd) }
        thread(name = "ssh-forward-$port", isDaemon = true) {
            try { fwd.listen() } catch (t: Throwable) {
                ConnectionLog.error("SSH: dodatni forward ($port) greška", t)
            }
        }
        ConnectionLog.info("SSH: dodatni forward 127.0.0.1:$port → $remoteHost:$remotePort")
        return port
    }

    /**
     * Each step is wrapped in runCatching, so one failure does not skip the rest, and a second
     * call finds nothing left to close.
     */
    fun close() {
        synchronized(extraForwarders) {
            extraForwarders.forEach { runCatching { it.close() } }
            extraForwarders.clear()
        }
        runCatching { forwarder?.close() }
        runCatching { ssh?.disconnect() }
        forwarder = null
        ssh = null
    }

    private companion object {
        /** Legacy `ssh-rsa` (SHA-1 potpisi). Poklapa ime algoritma iz `DefaultConfig()`. */
        @Deprecated("Legacy ssh-rsa (SHA-1)")
        const val SSH_RSA_SHA1 = "ssh-rsa"

        /**
         * SSH konfig sa isključenim legacy `ssh-rsa` (SHA-1).
         */
        @Suppress("DEPRECATION")
        fun sshConfig(): Config {
            val config = DefaultConfig()
            // Only the entry whose name is exactly "ssh-rsa" is removed; every other DefaultConfig
            // algorithm stays, in its original order.
            config.keyAlgorithms = config.keyAlgorithms.filter { it.name != SSH_RSA_SHA1 }
            return config
        }
    }
}
