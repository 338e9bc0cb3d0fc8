package com.torlatro.sdk.feature.cardreader.payment.network

/**
 * Order API data cached for a pending order.
 */
interface CachedOrderApiData {

    /**
     * ID of the pending order.
     */
    val pendingOrderId: String

    /**
     * @param pendingOrderId the ID of the pending order
     * @param cachedOnlineAuthEvent cached online auth event data, if any
     */
    data class OnlinePinFlow(
        override val pendingOrderId: String,
        val cachedOnlineAuthEvent: List<ByteArray>? = null
    ) : CachedOrderApiData

    /**
     * @param pendingOrderId the ID of the pending order
     * @param completeContactUrl URL used to complete the contact flow
     */
    data class ContactFlow(
        override val pendingOrderId: String,
        val completeContactUrl: String
    ) : CachedOrderApiData
}
