/*
 * Declares the contract for deciding whether offline card payments may go ahead. Both checks
 * return either Ok or Failed carrying an OfflineCardFailureReason, and the companion builds the
 * implementation around a SharedOfflinePaymentManager.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig

interface OfflineAvailabilityValidator {

    sealed class ApiResult {
        object Ok : ApiResult()
        class Failed(val reason: OfflineCardFailureReason) : ApiResult()
    }

    fun checkAccountEligible(offlineConfig: OfflineConfig?): ApiResult
    fun checkAvailability(amount: Long, offlineConfig: OfflineConfig?): ApiResult

    companion object {
        fun create(offlinePaymentManager: SharedOfflinePaymentManager): OfflineAvailabilityValidator {
            return OfflineAvailabilityValidatorImpl(offlinePaymentManager)
        }
    }
}
