/*
 * Collects HTTP headers for a request; a null merchant id leaves the header out, and build returns
 * a copy of the map.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

internal class RequestHeadersBuilder {

    private val headers = mutableMapOf<String, String>()

    fun merchantId(id: String?) {
        id ?: return
        headers[HEADER_FORWARDER_MERCHANT_ID] = id
    }

    fun build() = headers.toMap()

    private companion object {
        const val HEADER_FORWARDER_MERCHANT_ID = "X-Forwarded-By-Merchant-Id"
    }
}
