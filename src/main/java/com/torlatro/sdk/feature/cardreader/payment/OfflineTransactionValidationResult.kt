/*
 * Outcome of an offline validation: the Ok singleton on success, or Failed carrying the failure
 * reason.
 */
package com.torlatro.sdk.feature.cardreader.payment

sealed interface OfflineTransactionValidationResult {
    object Ok : OfflineTransactionValidationResult
    class Failed(val reason: OfflineTransactionFailureReason) : OfflineTransactionValidationResult
}
