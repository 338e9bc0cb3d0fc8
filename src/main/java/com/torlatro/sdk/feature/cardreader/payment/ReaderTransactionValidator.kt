/*
 * Sets up a transaction logger named ReaderTransactionValidator, created only on first use, plus
 * shared string constants: a payment path, request keys for session and EMV protocol feature, and
 * a cookie key.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

private val readerTransactionValidatorDelegate = lazy { Log.transaction.get("ReaderTransactionValidator") }
internal val Log.Companion.readerTransactionValidator by readerTransactionValidatorDelegate

internal const val RETRIEVE_PAYMENT = "cardpayment/approved"
internal const val KEY_REQUEST_CLIENT_SESSION_ID = "sessionId"
internal const val KEY_COOKIES_CLIENT_SESSION_ID = "RP-SESS"
internal const val KEY_REQUEST_EMV_PROTOCOL_FEATURE = "emvProtocolFeature"
