/*
 * Carries a deferred offline payment result: approval, identifiers, amount, card and EMV data.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

/**
 * forwardTime is the only mutable field and defaults to -1.
 */
data class DeferredResponsePayload(
    val approved: Boolean,
    val transactionId: String,
    val localTransactionId: String,
    val referenceNumber: String,
    val amount: Long,
    val entryMode: String,
    val maskedPan: String,
    val aid: String,
    val tsi: String,
    val tvr: String,
    val applicationName: String,
    val authorizationCode: String?,
    val cardType: String?,
    val cvm: String?,
    var forwardTime: Long = -1
)
