/*
 * Builds the JSON body of an order request and converts amounts between the SDK's amount types and
 * the network models. `TotalAmounts.toRequestAmount` maps the total, order, tax and gratuity into
 * a network `Amount`. `toJson` encodes a finished `OrderApiRequest` with the shared
 * `OrderApiJson.json` instance. The `Datecs` overload joins byte chunks before hex-encoding them.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.Gratuity
import com.torlatro.sdk.TotalAmounts
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.io.toHexString
import java.util.Currency
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
internal data class OrderApiRequest(
    @SerialName("pending_order_id")
    val pendingOrderId: String? = null,

    @SerialName("authorization_request_id")
    val authorizationRequestId: String,

    @SerialName("paypal_client_metadata_id")
    val paypalClientMetadataId: String? = null,

    val intent: OrderIntent,

    @SerialName("supports_partial_authorization")
    val supportsPartialAuthorization: Boolean? = null,

    val metadata: List<MetadataField>,

    @SerialName("payment_source")
    val paymentSource: PaymentSource,

    @SerialName("purchase_unit")
    val purchaseUnit: PurchaseUnit,

    @SerialName("receiver_merchant_id")
    val receiverMerchantId: String? = null,
) {
    init {
        // Each `require` throws `IllegalArgumentException` when the object is built, for example
        // with a 37-character id or 21 metadata entries.
        require(authorizationRequestId.length <= 36) { "authorization_request_id must not exceed 36 characters" }
        require(metadata.size <= 20) { "metadata must not exceed 20 items" }
    }
}

const val PATH_POSPO_ORDERS = "/v1/orders"
const val PATH_POSPO_ORDERS_OFFLINE = "/v1/orders/deferred"

internal fun requestHeaders(block: RequestHeadersBuilder.() -> Unit) = RequestHeadersBuilder().apply(block).build()

/**
 * Chunks are concatenated in list order before encoding, so chunks of one and two bytes give a
 * single three-byte array, and an empty list encodes an empty array.
 */
private fun List<ByteArray>.toHexString() = fold(byteArrayOf()) { acc, bytes -> acc + bytes }.toHexString()

/**
 * A null `pinEvent` stays null instead of becoming an empty hex string.
 */
internal fun Datecs(
    deviceDescriptor: List<ByteArray>,
    mainEvent: List<ByteArray>,
    pinEvent: List<ByteArray>? = null
) =
    Datecs(deviceDescriptor.toHexString(), mainEvent.toHexString(), pinEvent?.toHexString())

internal fun OrderApiRequest.toJson() = OrderApiJson.json.encodeToString(this)

/**
 * `Currency.getInstance` throws `IllegalArgumentException` when the currency code is unknown.
 */
internal inline fun Amount.toApiAmount() = com.torlatro.sdk.Amount(value, Currency.getInstance(currencyCode))

internal fun Amount.extractGratuityAmount(): com.torlatro.sdk.Amount? = breakdown?.gratuity?.let {
    com.torlatro.sdk.Amount(it.value, Currency.getInstance(it.currencyCode))
}

internal fun TotalAmounts.toRequestAmount(gratuityInfo: GratuityInfo?): Amount {
    val currencyCode = total.currency.currencyCode
    // An explicit gratuity is used as given. Reader tipping counts only when `gratuityInfo` is a
    // `GratuityInfo.Value`, and any other case leaves the gratuity null.
    val gratuityAmount = when (val tipping = breakdown.tip) {
        is Gratuity.GratuityAmount -> tipping.gratuityAmount.value
        is Gratuity.ReaderTipping -> (gratuityInfo as? GratuityInfo.Value)?.amount
        Gratuity.None -> null
    }?.let { AmountComponent(it, currencyCode) }

    // Every component reuses the total's currency code, so the breakdown cannot mix currencies.
    return Amount(
        value = total.value,
        currencyCode = currencyCode,
        breakdown = AmountBreakdown(
            itemTotal = AmountComponent(breakdown.order.value, currencyCode),
            taxTotal = breakdown.tax?.let { AmountComponent(it.value, currencyCode) },
            gratuity = gratuityAmount
        )
    )
}

internal inline fun com.torlatro.sdk.Amount.toNetworkAmount() = Amount(value, currency.currencyCode)
