/*
 * Wraps an AES key in CBC mode without padding to encrypt and decrypt byte ranges and to derive a
 * 3-byte key check value. encrypt, decrypt and kcv share one lazily built Cipher and hold its lock
 * while they re-initialise and finish it, so calls from different threads cannot interleave.
 * Provider failures leave encrypt and decrypt as IOException.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.os.Looper
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.warn
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.SecretKey

internal class ChannelEncryptionImpl(private val key: SecretKey) :
    ChannelEncryption, Loggable {

    /**
     * Built on first use, and the Lazy wrapper also serves as the lock.
     */
    private val cipher = lazy {
        Cipher.getInstance("AES/CBC/NoPadding")
    }

    private fun saferInit(block: () -> Unit) {
        try {
            block()
        } catch (e: ProviderException) {
            warn(
                "Android 10 bug, sleeping before rethrowing to give the internal threading a better chance to recover",
                e,
            )
            // Pauses only when off the main thread; on the main thread the error is rethrown at
            // once.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Thread.sleep(100)
            }
            throw e
        }
    }

    override fun encrypt(
        input: ByteArray,
        inputOffset: Int,
        inputSize: Int,
        out: ByteArray,
        outOffset: Int,
    ) {
        try {
            synchronized(cipher) {
                val cipher = cipher.value
                // Re-initialising on every call restarts chaining from the fixed IV, so no cipher
                // state carries over between calls.
                saferInit { cipher.init(Cipher.ENCRYPT_MODE, key, IV_PARAMETER_SPEC) }
                // NoPadding needs inputSize to be a multiple of 16, or doFinal throws and the
                // caller gets an IOException.
                cipher.doFinal(input, inputOffset, inputSize, out, outOffset)
            }
        } catch (e: IllegalStateException) {
            throw IOException("Error encrypting command", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Error encrypting command", e)
        } catch (e: ProviderException) {
            throw IOException("Error initializing encryption", e)
        }
    }

    override fun decrypt(
        input: ByteArray,
        inputOffset: Int,
        inputSize: Int,
        out: ByteArray,
        outOffset: Int,
    ) {
        try {
            synchronized(cipher) {
                val cipher = cipher.value
                saferInit { cipher.init(Cipher.DECRYPT_MODE, key, IV_PARAMETER_SPEC) }
                cipher.doFinal(input, inputOffset, inputSize, out, outOffset)
            }
        } catch (e: IllegalStateException) {
            throw IOException("Error decrypting command", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Error decrypting command", e)
        } catch (e: ProviderException) {
            throw IOException("Error initializing encryption", e)
        }
    }

    override val keySize: Int
        get() = 16

    override val kcv: ByteArray
        get() {
            return synchronized(cipher) {
                val cipher = cipher.value
                cipher.init(Cipher.ENCRYPT_MODE, key, IV_PARAMETER_SPEC)
                // Init here does not go through saferInit and no exception is wrapped. The 16-byte
                // result is cut to its first 3 bytes.
                cipher.doFinal(KCV_INPUT)
            }.take(3).toByteArray()
        }
}
