/*
 * Supplies an optional payment configuration response string for debugging; the companion's
 * default instance always returns null.
 */
package com.torlatro.sdk.feature.cardreader.payment

interface PaymentConfigurationDebugger {
    fun paymentConfigurationResponse(): String?

    companion object {
        val paymentConfigurationDebugger: PaymentConfigurationDebugger = object : PaymentConfigurationDebugger {
            override fun paymentConfigurationResponse(): String? = null
        }
    }
}
