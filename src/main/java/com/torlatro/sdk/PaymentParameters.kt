package com.torlatro.sdk

import java.util.UUID

/**
 * What a headless payment charges and how.
 *
 * @property authorizationRequestId identifies the payment in offline events and retries; a new
 * one per payment.
 * @property offlineFallbackTimeout seconds the backend has to answer before an offline-capable
 * payment is stored offline instead.
 */
data class PaymentParameters(
    val amounts: TotalAmounts,
    val authorizationRequestId: UUID = UUID.randomUUID(),
    val softDescriptor: SoftDescriptor? = null,
    val paymentIntent: PaymentIntent = PaymentIntent.Capture,
    val locationAddress: LocationAddress? = null,
    val transactionMetadata: TransactionMetadata? = null,
    val offlineFallbackTimeout: Long = DEFAULT_OFFLINE_FALLBACK_TIMEOUT_SECONDS,
) {
    private companion object {
        const val DEFAULT_OFFLINE_FALLBACK_TIMEOUT_SECONDS = 10L
    }
}

/**
 * The amount charged, [total], and what it is made of.
 */
data class TotalAmounts(val total: Amount, val breakdown: AmountBreakdown)

/**
 * The text the cardholder's statement shows for the payment.
 */
data class SoftDescriptor(val descriptor: String)

/**
 * The host app's own fields, kept with the payment.
 */
data class TransactionMetadata(val metadata: Map<String, String>)

/**
 * The store the payment is taken in. [countryCode] is the two-letter upper-case code.
 */
data class LocationAddress(
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val state: String? = null,
    val countryCode: String,
)
