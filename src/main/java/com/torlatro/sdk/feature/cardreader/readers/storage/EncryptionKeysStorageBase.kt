/*
 * Turns reader tags into key aliases and leaves storing, reading and deleting keys to subclasses
 * through addKey, getKey and deleteKey. encryption wraps a found key in a new
 * ChannelEncryptionImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGenerator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.createDatecsSecretGenerator
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

internal abstract class EncryptionKeysStorageBase(
    val keyStore: KeyStore,
) : EncryptionKeysStorage {

    override fun add(tag: String, key: ByteArray) {
        // The alias is the tag plus ALIAS_SUFFIX, so tag R1 becomes R1:KEY. encryption and remove
        // build the alias the same way.
        addKey("$tag$ALIAS_SUFFIX", key)
    }

    abstract fun addKey(alias: String, key: ByteArray)

    abstract fun getKey(alias: String): SecretKey?

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    abstract fun deleteKey(alias: String)

    @Synchronized
    override fun encryption(tag: String): ChannelEncryption? {
        // A missing key gives null rather than an exception.
        val key = getKey("$tag$ALIAS_SUFFIX") ?: return null
        // Each call builds a new instance, so callers do not share its cipher or its lock.
        return ChannelEncryptionImpl(key)
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun remove(tag: String) {
        deleteKey("$tag$ALIAS_SUFFIX")
    }

    override fun secretGenerator(): DatecsSecretGenerator = createDatecsSecretGenerator()
}
