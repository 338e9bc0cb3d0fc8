/*
 * Holds the card payment UUID returned by a signature response.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

internal class SignaturePayload(val cardPaymentUUID: String)
