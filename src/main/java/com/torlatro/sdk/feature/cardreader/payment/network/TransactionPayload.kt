/*
 * Holds a transaction response's protocol state and an optional conversation result.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

internal class TransactionPayload(
    val state: String,
    val result: String?
)
