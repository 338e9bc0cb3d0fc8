package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

internal fun createDatecsSecretGenerator(): DatecsSecretGenerator = DatecsSecretGeneratorImpl()

/**
 * Plaintext block for kcv. Its length must stay AES_BLOCK_SIZE for processBlock.
 */
internal val KCV_INPUT = ByteArray(AES_BLOCK_SIZE)
internal const val CURVE_NAME = "prime256v1"
internal const val ALGORYTHM = "ECDH"
internal const val PROVIDER = "SC"
internal const val AES_BLOCK_SIZE: Int = 16
