/*
 * Holds the fixed reader timeout in seconds, the two TYPE parameter values and the initializer's
 * logger.
 */
@file:JvmName("PayPalReaderTransactionInitializerKt")

package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.transaction

internal const val TRANSACTION_TIMEOUT_SEC = 60

internal const val TRANSACTION_TYPE_SCA_CHALLENGE = 1

internal const val TRANSACTION_TYPE_NO_SCA_CHALLENGE = 0

/**
 * Created lazily on first use, as a named child of the transaction logger.
 */
val Log.Companion.payPalReaderTransactionInitializer: Log by lazy { Log.transaction.get("PayPalReaderTransactionInitializer") }
