package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
    /**
     * These checks run on every construction, deserialization included; a breach throws
     * IllegalArgumentException before the request is built.
     */
    init {
        // Length counts UTF-16 chars, so 36 allows a hyphenated UUID exactly.
        require(authorizationRequestId.length <= 36) { "authorization_request_id must not exceed 36 characters" }
        // Twenty entries pass; the twenty-first fails.
        require(metadata.size <= 20) { "metadata must not exceed 20 items" }
    }
}
