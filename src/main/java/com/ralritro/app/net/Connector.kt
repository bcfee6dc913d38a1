package com.ralritro.app.net

import com.ralritro.app.crypto.CryptoSetup
import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orkestracija povezivanja: SSH tunel → kontrolni kanal.
 * Korake beleži u [ConnectionLog].
 */
object Connector {

    /** known_hosts datoteka aplikacije (postavlja je MainActivity). */
    lateinit var knownHosts: File

    suspend fun connect(computer: Computer, password: String? = null): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Zatvori staru sesiju pre nove.
            Session.disconnect()

            ConnectionLog.info(
                "Konekcija: ${computer.label} (${computer.username}@${computer.host}:${computer.sshPort}, " +
                    "agent ${computer.agentPort}, auth=${computer.authType})",
            )
            Session.onState(ControlClient.State.CONNECTING)

            // The missing-alias error, tunnel failures and control-channel failures are all caught
            // here as a failed Result rather than thrown.
            val result = runCatching {
                // Registruj BouncyCastle provider pre otvaranja SSH tunela.
                CryptoSetup.ensureBouncyCastle()

                val tunnel = SshTunnel(computer = computer, knownHosts = knownHosts)
                when (computer.authType) {
                    AuthType.PASSWORD -> {
                        tunnel.open(password = password)
                    }
                    AuthType.KEY -> {
                        val alias = computer.keyAlias
                            ?: error("Računar koristi ključ, ali alias nije postavljen")
                        tunnel.open(keyProvider = KeyManager.keyProvider(alias))
                    }
                }

                val client = ControlClient(
                    localPort = tunnel.localPort,
                    onStateChange = Session::onState,
                    onMessage = Session::onMessage,
                )
                // The tunnel is bound to Session before the control channel opens, so if connect
                // throws, Session.fail runs with the tunnel already bound.
                Session.bind(tunnel, client, computer)
                ConnectionLog.info("WS: otvaram kontrolni kanal…")
                client.connect() // greška se hvata u runCatching
            }

            val exception = result.exceptionOrNull()
            // On failure the error is logged and Session notified, and the failed Result is still
            // returned to the caller.
            if (exception != null) {
                // Tunel otvoren pre neuspelog kontrolnog kanala se odmah zatvara.
                Session.tunnel?.close()
                ConnectionLog.error("Konekcija neuspešna", exception)
                Session.fail(exception)
            }

            result
        }

    /** Šalje taster (X11 keysym ili kombinaciju kao "ctrl+c"); bez veze ne radi ništa. */
    fun key(sym: String) {
        Session.control?.key(sym)
    }
}
