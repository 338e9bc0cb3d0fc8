/*
 * Declares size limits and reserved key names for transaction reference data.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal const val MAX_API_REFERENCE_SIZE = 128
internal const val MAX_REFERENCE_SIZE = 4096

/**
 * TransactionReferenceImpl writes apiReference and magnesPaypalClientMetaDataId, and the result
 * conversion reads gratuityAmount.
 */
internal val RESERVED_KEYS = arrayOf(
    "gratuityAmount",
    "localUUID",
    "readerSwVersion",
    "apiReference",
    "magnesPaypalClientMetaDataId"
)
