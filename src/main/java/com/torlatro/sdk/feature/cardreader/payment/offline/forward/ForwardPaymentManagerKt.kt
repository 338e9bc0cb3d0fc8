/*
 * Private constants for the forwarding code: a concurrency count, a timeout in seconds, a replay
 * size, an endpoint path and the JSON field names. Also declares a logger shared through an
 * extension on Log.Companion.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import com.torlatro.sdk.commons.util.Log

private const val DEFERRED_REQUEST_CONCURRENCY = 10
private const val FORWARD_QUEUE_READINESS_TIMEOUT_SEC = 1000L
private const val FORWARD_RESULT_FLOW_MAX_REPLAY = 100
private const val DEFERRED_ENDPOINT = "datecs/deferred"

/**
 * JSON keys are case-sensitive, so AID, TVR and TSI stay upper case while the other keys are camel
 * case.
 */
private const val DEFERRED_JSON_KEY_LOCAL_TRANSACTION_ID = "localTransactionId"
private const val DEFERRED_JSON_KEY_TRANSACTION_ID = "transactionId"
private const val DEFERRED_JSON_KEY_APPROVED = "approved"
private const val DEFERRED_JSON_KEY_AUTHORIZATION_CODE = "authorizationCode"
private const val DEFERRED_JSON_KEY_AID = "AID"
private const val DEFERRED_JSON_KEY_CVM = "cvm"
private const val DEFERRED_JSON_KEY_MASKED_PAN = "maskedPan"
private const val DEFERRED_JSON_KEY_CARD_TYPE = "cardType"
private const val DEFERRED_JSON_KEY_APPLICATION_NAME = "applicationName"
private const val DEFERRED_JSON_KEY_TVR = "TVR"
private const val DEFERRED_JSON_KEY_TSI = "TSI"
private const val DEFERRED_JSON_KEY_REFERENCE_NUMBER = "referenceNumber"
private const val DEFERRED_JSON_KEY_AMOUNT = "amount"
private const val DEFERRED_JSON_KEY_ENTRY_MODE = "entryMode"

/**
 * The lazy delegate is stored at top level, not per receiver, so every access returns the same
 * Log, created once on first use.
 */
internal val Log.Companion.forwardPayments: Log by lazy { Log.get("ForwardManager") }
