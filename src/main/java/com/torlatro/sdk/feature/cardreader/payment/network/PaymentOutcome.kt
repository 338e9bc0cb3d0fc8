/*
 * Three payment outcomes, each with a string value equal to its name.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

enum class PaymentOutcome(val value: String) {
    APPROVED("APPROVED"),
    DECLINED("DECLINED"),
    NEEDS_ACTION("NEEDS_ACTION");
}
