package com.torlatro.sdk.commons

import android.content.Context
import com.torlatro.sdk.core.Module

/**
 * Encryption interface.
 */
internal interface Encryptor : Module {

    /**
     * Encrypts plaintext string.
     * @param plaintext The string to encrypt
     * @return Ciphertext
     */
    fun encrypt(plaintext: String): String

    /**
     * Decrypts ciphertext string.
     * @param ciphertext Encrypted data
     * @return Decrypted plaintext
     */
    fun decrypt(ciphertext: String): String

    /**
     * create returns a new TinkEncryptorImpl for the given context on every call. Nothing is
     * cached here.
     */
    companion object {
        /**
         * Creates an Encryptor instance with the given context.
         */
        internal fun create(context: Context): Encryptor = TinkEncryptorImpl(context)

        /**
         * Class token for this interface, reachable without an instance.
         */
        internal val TYPE: Class<Encryptor> = Encryptor::class.java
    }
}
