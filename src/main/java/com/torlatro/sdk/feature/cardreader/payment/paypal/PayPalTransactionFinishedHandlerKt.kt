/*
 * Lazily creates one shared log named for the PayPal finished reporter and exposes it through an
 * extension on Log's companion.
 */
@file:JvmName("PayPalTransactionFinishedHandlerKt")

package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.util.Log

private val payPalTransactionFinishedReporter by lazy {
    Log.get("PayPalTransactionFinishedReporter")
}

internal fun Log.Companion.getPayPalTransactionFinishedReporter(): Log = payPalTransactionFinishedReporter
