// Test stand-in for the device's Android Keystore: an in-memory JCA provider named "AndroidKeyStore".
package com.ralritro.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {
    internal class Entry(val pair: KeyPair, val date: Date = Date())
    internal val keys = ConcurrentHashMap<String, Entry>()

    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.insertProviderAt(Prov(), 1)
    }

    fun clear() = keys.clear()

    private class Prov : Provider("AndroidKeyStore", "1.0", "Test stand-in for Android Keystore") {
        init {
            add("KeyStore", "AndroidKeyStore") { KsSpi() }
            add("KeyPairGenerator", "RSA") { KpgSpi() }
        }

        private fun add(type: String, alg: String, make: () -> Any) =
            putService(object : Service(this, type, alg, make.javaClass.name, null, null) {
                override fun newInstance(param: Any?) = make()
            })
    }

    /**
     * Unlike the Android Keystore, which returns a self-signed X.509 certificate, getEncoded here
     * gives the bare encoded public key, and both verify methods accept any key.
     */
    private class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "AndroidKeyStoreStandIn certificate (${key.algorithm})"
        override fun getPublicKey() = key
    }

    private class KsSpi : KeyStoreSpi() {
        private fun no(): Nothing = throw UnsupportedOperationException("AndroidKeyStoreStandIn is read-only")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.pair?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { Cert(it.pair.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String) = keys[alias]?.date
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) =
            keys.entries.firstOrNull { it.value.pair.public == cert.publicKey }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
    }

    private class KpgSpi : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        /**
         * Only the alias and key size are read from the spec. Purposes, digests, paddings and
         * user-authentication settings are neither stored nor enforced, unlike in the Android
         * Keystore.
         */
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("KeyGenParameterSpec required")
            val g = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            g.initialize(if (s.keySize == -1) 2048 else s.keySize)
            return g.generateKeyPair().also { keys[s.keystoreAlias] = Entry(it) }
        }
    }
}
