package com.torlatro.sdk.feature.cardreader.readers.storage

import java.io.IOException

interface ChannelEncryption {
    /**
     * Encrypts the [inputSize] bytes at the [inputOffset] in [input], placing the result in the [out] at the [outOffset].
     */
    @Throws(IOException::class, InterruptedException::class)
    fun encrypt(
        input: ByteArray,
        inputOffset: Int = 0,
        inputSize: Int = input.size - inputOffset,
        out: ByteArray,
        outOffset: Int = 0,
    )

    /**
     * Decrypts the [inputSize] bytes at the [inputOffset] in [input], placing the result in the [out] at the [outOffset].
     */
    @Throws(IOException::class, InterruptedException::class)
    fun decrypt(
        input: ByteArray,
        inputOffset: Int = 0,
        inputSize: Int = input.size - inputOffset,
        out: ByteArray,
        outOffset: Int = 0,
    )

    val keySize: Int

    val kcv: ByteArray
}
