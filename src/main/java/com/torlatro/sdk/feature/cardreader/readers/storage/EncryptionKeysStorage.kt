/*
 * Defines storage of per-reader AES keys by tag and picks an implementation by platform version.
 * The shared constants give the alias suffix, plus the 16-byte zero block and IV that
 * ChannelEncryptionImpl uses.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGenerator
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.spec.IvParameterSpec

internal interface EncryptionKeysStorage {
    fun add(tag: String, key: ByteArray)
    fun encryption(tag: String): ChannelEncryption?

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun remove(tag: String)
    fun secretGenerator(): DatecsSecretGenerator

    companion object {
        fun create(context: Context, password: String): EncryptionKeysStorage {
            // Marshmallow and newer use EncryptionKeysStorageV23. Older versions use
            // EncryptionKeysStorageV14 with the context, the password and a BouncyCastle KeyStore.
            return if (Platform.info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
                EncryptionKeysStorageV23()
            } else {
                EncryptionKeysStorageV14(
                    context,
                    password,
                    KeyStore.getInstance("BouncyCastle"),
                )
            }
        }
    }
}

internal const val KEYCHAIN_FILE_NAME = "datecs-reader.keychain"
private const val AES_BLOCK_SIZE = 16
internal const val ALIAS_SUFFIX = ":KEY"

/**
 * Encrypting this block and keeping its first 3 bytes gives the kcv.
 */
internal val KCV_INPUT = ByteArray(AES_BLOCK_SIZE)
internal val IV_PARAMETER_SPEC = IvParameterSpec(ByteArray(AES_BLOCK_SIZE))
