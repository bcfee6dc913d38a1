package com.ralritro.app.crypto

import java.security.Security

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Registruje puni BouncyCastle provider umesto ugrađenog "BC" providera,
 * jednom po procesu.
 */
object CryptoSetup {

    @Volatile
    private var done = false

    @Synchronized
    fun ensureBouncyCastle() {
        if (done) return
        // addProvider ignores a provider whose name is already installed, so the built-in "BC"
        // must be removed first.
        Security.removeProvider("BC")
        Security.addProvider(BouncyCastleProvider())
        done = true
    }
}
