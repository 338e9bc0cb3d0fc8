/*
 * Holds a refund error message as a plain string.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

class RefundErrorPayload(val error: String)
