package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import java.io.File
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps the readers' AES keys in a key store file in the app's files, protected by [password],
 * for platforms without their own keystore. The file is written after every change.
 */
internal class EncryptionKeysStorageV14(
    context: Context,
    private val password: String,
    keyStore: KeyStore,
) : EncryptionKeysStorageBase(keyStore) {

    private val file = File(context.filesDir, KEYCHAIN_FILE_NAME)
    private val protection = KeyStore.PasswordProtection(password.toCharArray())

    init {
        if (file.exists()) {
            file.inputStream().use { keyStore.load(it, password.toCharArray()) }
        } else {
            keyStore.load(null, null)
        }
    }

    @Synchronized
    override fun addKey(alias: String, key: ByteArray) {
        keyStore.setEntry(alias, KeyStore.SecretKeyEntry(SecretKeySpec(key, "AES")), protection)
        save()
    }

    @Synchronized
    override fun getKey(alias: String): SecretKey? = keyStore.getKey(alias, password.toCharArray()) as? SecretKey

    @Synchronized
    override fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
        save()
    }

    private fun save() {
        file.outputStream().use { keyStore.store(it, password.toCharArray()) }
    }
}
