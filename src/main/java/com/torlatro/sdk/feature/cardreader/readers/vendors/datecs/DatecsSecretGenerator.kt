/*
 * Declares the local key material a Datecs pairing uses: public key, nonce, confirm values and
 * code, secret and its KCV, plus Boolean checks of the remote key and nonce.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

internal interface DatecsSecretGenerator {

    val publicKey: ByteArray

    fun secretKCV(): ByteArray

    fun remotePublicKey(publicKey: ByteArray): Boolean

    fun secret(): ByteArray

    val nonce: ByteArray

    fun validate(remoteNonce: ByteArray): Boolean

    fun confirmValue(): ByteArray

    fun remoteConfirmValue(value: ByteArray)

    fun confirmCode(): Int

}

internal fun createDatecsSecretGenerator(): DatecsSecretGenerator = DatecsSecretGeneratorImpl()

/**
 * Plaintext block for kcv. Its length must stay AES_BLOCK_SIZE for processBlock.
 */
internal val KCV_INPUT = ByteArray(AES_BLOCK_SIZE)
internal const val CURVE_NAME = "prime256v1"
internal const val ALGORYTHM = "ECDH"
internal const val PROVIDER = "SC"
internal const val AES_BLOCK_SIZE: Int = 16
