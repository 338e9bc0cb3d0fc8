/*
 * Stands in for the device's "AndroidKeyStore" security provider, which the JVM host (Robolectric)
 * lacks: keys are kept in this process's memory, whatever protection parameters they are given.
 * install() adds it only where no such provider exists.
 */
package com.torlatro.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Keeps every key in one map in the process that all Spi instances share, so keys stay across
 * KeyStore.getInstance calls until deleted. Unlike the Android keystore, it gives the time of the
 * query as a key's creation date and holds no certificates, and setEntry takes only secret-key
 * entries.
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    internal val keys: MutableMap<String, Key> = Collections.synchronizedMap(mutableMapOf())

    fun install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(object : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
                init {
                    put("KeyStore.$NAME", Spi::class.java.name)
                }
            })
        }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            keys[alias] = (entry as KeyStore.SecretKeyEntry).secretKey
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

        override fun engineSize() = keys.size

        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String) = false

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
