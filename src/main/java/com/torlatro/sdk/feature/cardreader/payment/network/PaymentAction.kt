/*
 * Payment actions, each with a string value identical to its name.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

enum class PaymentAction(val value: String) {
    CAPTURE_PIN("CAPTURE_PIN"),
    COMPLETE_CONTACT("COMPLETE_CONTACT"),
}
