/*
 * Computes retry delays for forwarding and parses stored references back into a
 * TransactionReference.
 */
@file:JvmName("StoredPaymentKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

import kotlin.math.pow

import org.json.JSONException
import org.json.JSONObject

const val BACKOFF_DELAY_SECONDS_INIT = 2L
const val BACKOFF_DELAY_SECONDS_CAP = 3600L

/**
 * Returns a delay in seconds that doubles with each attempt from the base: 1 gives 4, 3 gives 16,
 * and 11 would give 4,096 but is capped at 3,600.
 */
internal fun calculateExponentialBackoff(attempts: Int): Long {
    if (attempts < 1) {
        // Attempts below 1 use the initial delay
        return BACKOFF_DELAY_SECONDS_INIT
    }
    val delay = (2.0.pow(attempts) * BACKOFF_DELAY_SECONDS_INIT).toLong()
    return if (delay < BACKOFF_DELAY_SECONDS_CAP) delay else BACKOFF_DELAY_SECONDS_CAP
}

/**
 * A references string that is not valid JSON yields null instead of throwing.
 */
internal fun StoredPayment.toTransactionReference(): TransactionReference? = try {
    TransactionReference.fromJSON(JSONObject(references))
} catch (e: JSONException) {
    null
}
