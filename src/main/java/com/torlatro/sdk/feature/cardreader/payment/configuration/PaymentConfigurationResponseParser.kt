/*
 * Declares parsing of a JSON string into PaymentConfigurationResponse, with IOException declared
 * for Java callers and a factory for the default implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import java.io.IOException

internal interface PaymentConfigurationResponseParser {
    @Throws(IOException::class)
    fun parse(json: String): PaymentConfigurationResponse

    companion object {
        fun create(): PaymentConfigurationResponseParser {
            return PaymentConfigurationResponseParserImpl()
        }
    }
}
