/*
 * Turns order API response bodies into data classes, then maps a decoded payment result onto the
 * payload for an approved or a declined transaction. The String extensions parse JSON with the
 * shared OrderApiJson.json instance. Callers then read status and purchaseUnit from
 * OrderApiResponse and pass them, with its PaymentResult, into toApprovedPayload. Declines need
 * only the PaymentResult itself.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.Amount
import com.torlatro.sdk.feature.cardreader.payment.PayPalTransactionApprovedPayload
import java.util.Currency
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a body that omits any of them still decodes; multiword fields
 * map to snake_case JSON keys through SerialName.
 */
@Serializable
internal data class OrderApiResponse(
    val status: String? = null,
    @SerialName("pending_order_id")
    val pendingOrderId: String? = null,
    @SerialName("complete_contact_url")
    val completeContactUrl: String? = null,
    @SerialName("payment_result")
    val paymentResult: PaymentResult? = null,
    @SerialName("purchase_unit")
    val purchaseUnit: PurchaseUnitResponse? = null,
)

const val HEADER_DATADOG_TRACE_ID = "x-datadog-trace-id"

/**
 * Extracts the last 4 digits from a masked PAN string.
 * Example: "************4624" -> "4624"
 */
private fun extractLastDigits(maskedPan: String): String? {
    return if (maskedPan.isNotEmpty()) {
        // takeLast returns the whole string when it is shorter than four characters, so "12"
        // yields "12".
        maskedPan.takeLast(4)
    } else {
        null
    }
}

internal fun PaymentResult.toApprovedPayload(
    status: String?,
    purchaseUnit: PurchaseUnitResponse?,
): PayPalTransactionApprovedPayload =
    PayPalTransactionApprovedPayload(
        state = status ?: "UNKNOWN",
        amount =
            purchaseUnit?.amount?.let {
                // A missing amount throws IllegalStateException through error, and
                // Currency.getInstance throws IllegalArgumentException for a currency code it does
                // not recognise.
                Amount(
                    value = it.value,
                    currency = Currency.getInstance(it.currencyCode),
                )
            } ?: error("Amount is required for approved transaction"),
        gratuityAmount =
            purchaseUnit?.amount?.breakdown?.gratuity?.let {
                // Gratuity is optional, so a missing breakdown or gratuity leaves gratuityAmount
                // null instead of failing.
                Amount(
                    value = it.value,
                    currency = Currency.getInstance(it.currencyCode),
                )
            },
        applicationIdentifier = aid,
        applicationName = applicationName,
        authorizationCode = authorizationCode,
        cardType = cardType,
        cardholderVerificationMethod = cvm,
        cardPaymentEntryMode = entryMode,
        maskedPan = maskedPan,
        cardLastDigits = maskedPan?.let { extractLastDigits(it) },
        tsi = tsi,
        tvr = tvr,
        authorizationAdjustmentEligibility = authorizationAdjustmentEligibility,
        maximumCaptureThreshold =
            maximumCaptureThreshold?.let {
                Amount(
                    value = it.value,
                    currency = Currency.getInstance(it.currencyCode),
                )
            },
    )

internal fun PaymentResult.toTransactionDeclinedPayload(): TransactionDeclinedPayload {
    // A single reason string, or GENERAL_DECLINE when it is absent, fills all four payload fields.
    val declineReason = this.declineReason ?: "GENERAL_DECLINE"
    return TransactionDeclinedPayload(
        state = declineReason,
        result = declineReason,
        title = declineReason,
        description = declineReason,
    )
}

/**
 * Malformed JSON makes decodeFromString throw rather than return null.
 */
internal fun String.toOrderApiResponse(): OrderApiResponse = OrderApiJson.json.decodeFromString(OrderApiResponse.serializer(), this)

internal fun String.toOfflineOrderResponse(): OfflineOrderResponse = OrderApiJson.json.decodeFromString(OfflineOrderResponse.serializer(), this)

internal fun String.toOrderApiErrorResponse(): ErrorResponse = OrderApiJson.json.decodeFromString(ErrorResponse.serializer(), this)
