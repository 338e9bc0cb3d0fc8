/*
 * Outcomes of forwarding an approved offline payment: processed with a payload, uploaded, uploaded
 * without observer, or failed with a reason.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

sealed class ForwardApprovedPaymentResult {
    class Processed(val payload: DeferredResponsePayload) : ForwardApprovedPaymentResult()
    object Uploaded : ForwardApprovedPaymentResult()
    object UploadedWithoutObserver : ForwardApprovedPaymentResult()
    class Failed(val reason: ForwardFailureReason) : ForwardApprovedPaymentResult()
}
