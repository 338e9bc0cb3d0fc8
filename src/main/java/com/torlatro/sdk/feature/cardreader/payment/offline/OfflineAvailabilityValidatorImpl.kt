/*
 * Implements both checks by first gating on the manager's beta flag and then on the offline config
 * being present, available and holding a valid approve policy. Failing either gate yields
 * NotEligible. checkAvailability then runs further checks in a fixed order: attestation,
 * stored-payment count, cumulative amount, per-transaction maximum and the config's minimum
 * amount, and it returns the first failure. The maximums come from the manager's custom limits
 * when those are set, otherwise from the config.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.feature.cardreader.payment.configuration.toOfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig

internal class OfflineAvailabilityValidatorImpl(
    private val offlinePaymentManager: SharedOfflinePaymentManager,
) : OfflineAvailabilityValidator {

    /**
     * Uses the same gate as checkAvailability but skips attestation and limits, so it only tells
     * whether the account may pay offline at all. A null config fails.
     */
    override fun checkAccountEligible(offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult {
        if (!offlinePaymentManager.isBetaFlagEnabled) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }
        return if (offlineConfig != null && offlineConfig.isAvailable && offlineConfig.isApprovePolicyValid) {
            OfflineAvailabilityValidator.ApiResult.Ok
        } else {
            OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }
    }

    override fun checkAvailability(amount: Long, offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult {
        if (!offlinePaymentManager.isBetaFlagEnabled) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }

        return if (offlineConfig != null && offlineConfig.isAvailable && offlineConfig.isApprovePolicyValid) {
            // Attestation runs before any storage or amount check, so its own failure reason is
            // returned unchanged even when a limit would also fail.
            val attestationResult = offlinePaymentManager.checkAttestation()
            if (attestationResult is OfflineAttestation.Result.Failed) {
                return OfflineAvailabilityValidator.ApiResult.Failed(attestationResult.reason)
            }

            // check that one more payment still fits into the offline storage
            if (offlinePaymentManager.offlineLimitationsStorage.totalCount + 1 > offlineConfig.storageCountLimit) {
                // Example: with a storageCountLimit of 10 and 10 payments stored, 10 + 1 > 10
                // fails. With 9 stored, the check passes.
                return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.OfflineStorageLimitReached())
            }

            // custom limits take precedence over the ones from the offline config
            val limits: OfflinePaymentLimits = offlinePaymentManager.customLimits ?: offlineConfig.toOfflinePaymentLimits()

            // Branches are tried top to bottom, so an amount that both breaks the per-transaction
            // maximum and pushes the total over maxTotalAmount reports OfflineAmountLimitReached.
            // Example: a stored total of 900, maxTotalAmount 1000 and an amount of 150 give 1050 >
            // 1000. The minimum always comes from the config, even when custom limits replace the
            // maximums.
            when {
                // check for summary amount for all offline payments counted
                offlinePaymentManager.offlineLimitationsStorage.totalAmount + amount > limits.maxTotalAmount -> {
                    OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.OfflineAmountLimitReached())
                }

                // check for a maximum allowed amount per transaction
                amount > limits.maxTransactionAmount -> {
                    OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.AmountTooHigh())
                }

                // check for a minimum allowed amount per transaction
                amount < offlineConfig.approveAmountMin -> {
                    OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.AmountTooLow())
                }

                else -> {
                    OfflineAvailabilityValidator.ApiResult.Ok
                }
            }
        } else {
            // Reached for a null config, an unavailable one, or one without a valid approve
            // policy.
            OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }
    }
}
