/*
 * Carries a payment outcome with an offline flag and receipt details; the last three fields are
 * nullable, and the reader finalization failure reason defaults to null when omitted.
 */
package com.torlatro.sdk

public data class PaymentResult(
	val isOffline: Boolean,
	val receiptDetails: ReceiptDetails,
	val authorizationAdjustmentEligibility: Boolean?,
	val maximumCaptureThreshold: Amount?,
	val readerFinalizationFailureReason: PaymentEvent.ReaderFinalizationFailureReason? = null
)
