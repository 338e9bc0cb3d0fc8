/*
 * Holds the payment method type that selects the card configuration.
 */
@file:JvmName("PayPalTransactionValidatorKt")

package com.torlatro.sdk.feature.cardreader.payment.paypal

internal const val PAYMENT_METHOD_CARD = "EMV"
