package com.torlatro.sdk.commons

import android.content.Context

/**
 * Secure key-value storage backed by an [Encryptor].
 */
internal interface SecureStorage {

    /**
     * Saves an encrypted value.
     * @param key Storage key
     * @param value Value to encrypt and store
     * @return true if successful
     */
    suspend fun save(key: String, value: String): Boolean

    /**
     * Retrieves and decrypts a value.
     * @param key Storage key
     * @return Decrypted value, or null
     */
    suspend fun get(key: String): String?

    /**
     * Removes a stored value.
     * @param key Storage key
     */
    suspend fun remove(key: String)

    /**
     * Checks if a key exists.
     * @param key Storage key
     * @return true if key exists
     */
    fun has(key: String): Boolean

    /**
     * Clears all stored values.
     */
    suspend fun clearAll()

    /**
     * create builds a new SecureStorageImpl on every call, so two calls give separate objects. Of
     * the members above, only has can be called outside a coroutine.
     */
    companion object {
        /**
         * Creates a SecureStorage instance.
         */
        internal fun create(context: Context, encryptor: Encryptor): SecureStorage =
            SecureStorageImpl(context, encryptor)
    }
}
