/*
 * Decides whether a payment should skip the backend and run offline, based on recent payment
 * outcomes kept in SmartOfflineResultStorage. Callers record each finished payment through
 * registerServiceInteraction and wipe the history with reset, and shouldForceOffline reads that
 * history. Its three limits come from the merchant's proactive offline user config when present,
 * otherwise from the defaults. They are read again on every check.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.paypal

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.user.userconfig.proactiveOffline
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackPaymentRecord

internal class PayPalSmartOfflineFallbackManagerImpl(
    private val storage: SmartOfflineResultStorage,
    private val merchantConfig: MerchantConfig
) : SmartOfflineFallbackManager {

    private val logger = Log.payPalSmartOfflineFallbackManagerImpl

    override fun registerServiceInteraction(result: SmartOfflineFallbackPaymentRecord) {
        logger.d("[Order] smart offline registering payment result $result")
        storage.save(result)
    }

    override fun reset() {
        storage.clearResults()
    }

    /**
     * The rules run in order and the first that applies wins. Too little recent data returns
     * false, then a full run of offline payments returns false, and only after that do uniformly
     * failing or slow recent payments return true. Example with the defaults (300 s window, 2
     * records, 6 offline) and durationLimit 3: the last two records inside five minutes are a
     * connectivity failure and a success lasting 4000 ms. Both match, so unless the last six
     * stored records were all offline, this returns true.
     */
    override fun shouldForceOffline(durationLimit: Long): Boolean {
        logger.d("[Order] checking if should force offline with durationlimit $durationLimit")
        val dontForce = false

        val lookbackWindow = getLookbackWindow() // seconds
        val failurePatternMinRecords = getFailurePatternMinRecords()
        val latest = storage.getLatest(
            lookbackWindow,
            failurePatternMinRecords
        )
        if (latest == null) {
            logger.d(
                "[Order] smartOffline manager has no data inside lookback time window " +
                    "(${lookbackWindow}sec), dont force offline"
            )
            return dontForce
        }
        logger.d("[Order] smart offline manager looking at results: $latest")

        val maxAllowedConsecutiveOffline = getMaxAllowedConsecutiveOffline()
        // With fewer stored records than the limit the size test fails, so this rule cannot block
        // forcing offline until that many results exist.
        val lastNResults = storage.getResults(maxAllowedConsecutiveOffline)
        if ((lastNResults.size == maxAllowedConsecutiveOffline) && (
                lastNResults.isEmpty() || lastNResults.all { it.isOffline }
                )
        ) {
            // Validate that we did not have more than maxAllowedConsecutiveOffline offlines in a row
            logger.d(
                "[Order] smartOffline manager last $maxAllowedConsecutiveOffline" +
                    " are offline, dont force offline"
            )
            return dontForce
        }

        // Here latest holds exactly failurePatternMinRecords records. Every one must be a
        // connectivity failure or slower than durationLimit seconds, so a single fast success or
        // an unrelated failure prevents forcing offline.
        if (latest.all { record ->
            record.result.hasConnectivityIssue() ||
                record.isSlow(durationLimit)
        }
        ) {
            logger.d(
                "[Order] smartOffline manager last $failurePatternMinRecords payments were" +
                    " error or slow (time limit is ${durationLimit * 1000}ms), force offline"
            )
            return true
        }

        logger.d("[Order] smartOffline manager no rules triggered, dont force offline")
        return dontForce
    }

    private val DEFAULT_LOOKBACK_WINDOW_SECONDS: Long = 300
    internal val DEFAULT_MAX_CONSECUTIVE_OFFLINE_PAYMENTS: Int = 6
    private val DEFAULT_FAILURE_PATTERN_MIN_RECORDS: Long = 2

    private fun getFailurePatternMinRecords(): Long {
        return merchantConfig.userConfig.getOrNull().proactiveOffline()?.failurePatternMinRecords
            ?: run {
                logger.d("[Order] no failure pattern min limit from backend conf. Use default")
                DEFAULT_FAILURE_PATTERN_MIN_RECORDS
            }
    }

    private fun getLookbackWindow(): Long {
        return merchantConfig.userConfig.getOrNull().proactiveOffline()?.lookbackWindowSeconds
            ?: run {
                logger.d("[Order] no lookback window limit from backend conf. Use default")
                DEFAULT_LOOKBACK_WINDOW_SECONDS
            }
    }

    private fun getMaxAllowedConsecutiveOffline(): Int {
        return merchantConfig.userConfig.getOrNull().proactiveOffline()
            ?.maxConsecutiveOfflinePayments?.toInt()
            ?: run {
                logger.d("[Order] no consecutive offline limit from backend conf. Use default")
                DEFAULT_MAX_CONSECUTIVE_OFFLINE_PAYMENTS
            }
    }
}
