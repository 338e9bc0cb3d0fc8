/*
 * Enumerates why forwarding an approved offline payment can fail, covering network, response,
 * authentication, server and parsing cases, with each subtype carrying a matching label string.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

/**
 * Every reason is a singleton object, so callers can compare with == or match exhaustively in
 * when.
 */
sealed class ForwardFailureReason(private val toString: String) {
    object NetworkError : ForwardFailureReason("NetworkError")
    object NetworkTimeout : ForwardFailureReason("NetworkTimeout")
    object UnsuccessfulResponse : ForwardFailureReason("UnsuccessfulResponse")
    object DeferredProcessingInProgress : ForwardFailureReason("DeferredProcessingInProgress")
    object AuthRequired : ForwardFailureReason("AuthRequired")
    object ServerError : ForwardFailureReason("ServerError")
    object InvalidResponse : ForwardFailureReason("InvalidResponse")
    object ParsingError : ForwardFailureReason("ParsingError")
}
