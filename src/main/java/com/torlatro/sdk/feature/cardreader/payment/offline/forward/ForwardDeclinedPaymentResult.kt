/*
 * Outcome of forwarding a declined offline payment: uploaded or failed, with no detail.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

sealed class ForwardDeclinedPaymentResult {
    object Uploaded : ForwardDeclinedPaymentResult()
    object Failed : ForwardDeclinedPaymentResult()
}
