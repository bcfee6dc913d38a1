package com.ralritro.app.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey

import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.userauth.keyprovider.KeyProvider

/**
 * Upravljanje SSH ključevima preko Android Keystore-a.
 *
 * Privatni ključ se generira unutar Keystore-a i ostaje u njemu.
 */
object KeyManager {

    private const val PROVIDER = "AndroidKeyStore"

    private fun getKeyStore(): KeyStore {
        // AndroidKeyStore has no backing file; load(null) only initializes it and is required
        // before any other call.
        return KeyStore.getInstance(PROVIDER).apply { load(null) }
    }

    /**
     * Generira RSA-3072 keypair i čuva ga pod datim aliasom (ako već ne postoji).
     * Idempotent: poziv s postojećim aliasom ne radi ništa.
     */
    fun ensureKey(alias: String) {
        val ks = getKeyStore()
        // An existing key is never replaced, so a public key already placed in authorized_keys
        // stays valid.
        if (ks.containsAlias(alias)) return

        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER)
        // The key is for signing only, which is all SSH public-key authentication needs.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN
        )
            .setKeySize(3072)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .build()
        // sshj can only sign with the SHA-256 or SHA-512 digests allowed here; any other digest is
        // rejected.
        kpg.initialize(spec)
        kpg.generateKeyPair()
    }

    fun exists(alias: String): Boolean = getKeyStore().containsAlias(alias)

    fun deleteKey(alias: String) {
        val ks = getKeyStore()
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    }

    /**
     * `KeyProvider` za sshj koji omotava Keystore — ključevi se čitaju iz
     * Keystore-a pod datim aliasom.
     */
    fun keyProvider(alias: String): KeyProvider = object : KeyProvider {
        // Keystore entries take no password. The returned key is a handle, and signing happens
        // inside the Keystore.
        override fun getPrivate(): PrivateKey =
            (getKeyStore().getKey(alias, null) as? PrivateKey)
                ?: error("Keystore: nema privatnog ključa za alias '$alias'")

        override fun getPublic(): PublicKey =
            getKeyStore().getCertificate(alias)?.publicKey
                ?: error("Keystore: nema sertifikata za alias '$alias'")

        override fun getType(): KeyType = KeyType.fromKey(public)
    }

    /**
     * Vraća OpenSSH format javnog ključa (npr. `ssh-rsa AAAAB3...= phone-master`).
     * Korisnik ovo lijepi u `~/.ssh/authorized_keys` na serveru.
     */
    fun openSshPublicKey(alias: String, comment: String = "phone-master"): String {
        ensureKey(alias)
        // After ensureKey, the alias always has the certificate that the Keystore created along
        // with the key.
        val pub = getKeyStore().getCertificate(alias).publicKey
        val type = KeyType.fromKey(pub)
        val buf = Buffer.PlainBuffer()
        type.putPubKeyIntoBuffer(pub, buf)
        // NO_WRAP keeps the key on one line, which authorized_keys requires.
        val base64 = Base64.encodeToString(buf.compactData, Base64.NO_WRAP)
        return "$type $base64 $comment"
    }
}
