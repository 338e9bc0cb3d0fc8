package com.torlatro.sdk.feature.cardreader.readers.storage

import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps the readers' AES keys in the Android keystore. The channel runs AES/CBC without padding
 * and with a fixed IV, so the keys are imported with randomized encryption not required.
 */
internal class EncryptionKeysStorageV23 : EncryptionKeysStorageBase(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }) {

    @Synchronized
    override fun addKey(alias: String, key: ByteArray) {
        val protection = KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(false)
            .build()
        keyStore.setEntry(alias, KeyStore.SecretKeyEntry(SecretKeySpec(key, "AES")), protection)
    }

    @Synchronized
    override fun getKey(alias: String): SecretKey? = keyStore.getKey(alias, null) as? SecretKey

    @Synchronized
    override fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
    }
}
