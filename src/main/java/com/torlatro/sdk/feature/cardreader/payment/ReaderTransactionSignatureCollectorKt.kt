/*
 * Constants and extensions for the signature collector: the timeout key prefix and interval, its
 * logger, and the signature path for each reader model.
 */
@file:JvmName("ReaderTransactionSignatureCollectorKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

private const val DATECS_SIGNATURE_URL = "datecs/signature"
internal const val SIGNATURE_TIMEOUT_TAG_PREFIX = "signature_timeout_"

internal const val INTERVAL_M = 3L // minutes

val Log.Companion.ReaderSignatureCollector: Log by lazy {
    Log.transaction["ReaderSignatureCollector"]
}
/**
 * Any model other than the five Datecs models throws AssertionError.
 */
val ReaderModel.signatureUrl: String
    get() = when (this) {
        ReaderModel.DatecsV1,
        ReaderModel.DatecsV2,
        ReaderModel.DatecsV3,
        ReaderModel.DatecsTouchV1,
        ReaderModel.DatecsTerminal2
        -> DATECS_SIGNATURE_URL
        else -> throw AssertionError("Not supported model $this")
    }
