/*
 * Runs an ordered chain of checks that decides whether offline payments are allowed, and returns
 * on the first failure. It reads the logged-in user from merchant config and the paired reader and
 * its stored configuration from reader storage. It then reads time limits from the offline payment
 * manager, or from the offline configuration storage and the platform clock. No state is kept
 * between calls, so each call reads its sources afresh.
 */
package com.torlatro.sdk.feature.cardreader.readers.offline

import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.core.user.userconfig.userInfoHash
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.meta.Platform

import java.util.concurrent.TimeUnit

internal class OfflineReaderValidatorImpl(
    private val offlinePaymentManager: SharedOfflinePaymentManager,
    private val readerStorage: Storage,
    private val offlineConfigurationStorage: OfflineConfigurationStorage,
    private val merchantConfig: MerchantConfig,
    private val paymentConfigurationManager: PaymentConfigurationManager,
    private val platform: Platform
) : OfflineReaderValidator {
    /**
     * The order of the checks fixes which reason is reported: with no user and no reader,
     * NotLoggedIn wins. Only the first reader returned by the storage query is checked.
     */
    override fun isReaderSupported(): OfflineReaderValidator.ApiResult {
        // check if user is logged
        val userConfig: UserConfig = merchantConfig.userConfig.getOrNull()
            ?: return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.NotLoggedIn())
        // check if there is a reader paired
        val (pairInfo, readerInfo) = readerStorage.readers
            .query()
            .firstOrNull()
            ?: return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderNotPaired())
        //  check if reader supports offline payments
        if (readerInfo.model != ReaderModel.DatecsV3)
            return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderNotSupported())
        // check if firmware supports offline payments
        val configuration = readerStorage.configuration.get(
                pairInfo,
                userConfig.userUUID,
                userConfig.userInfoHash(),
                22
        )
        // A null configuration also fails here, so from this point on the configuration is known
        // to be non-null.
        if (configuration?.storeAndForwardSupport != StoreAndForwardSupported.Supported)
            return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())
        // check if reader's configuration is expired
        val oldestTransactionTime = offlinePaymentManager.getOldestTransactionTime()
        // When offline transactions are pending, only the maximum offline time is checked, and the
        // TTL and offline-config checks below are skipped.
        if (oldestTransactionTime != null) {
            if (offlinePaymentManager.isExceedMaxOfflineTime(oldestTransactionTime)) {
                return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.MaxTimeExceeded())
            }
        } else {
            // A missing TTL for the principal is reported as out-of-date reader software, like the
            // other configuration failures.
            val storageTtl = offlineConfigurationStorage.getOfflineCacheTTL(userConfig.principalId())
                ?: return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())
            val timestampNow = platform.clock.currentWallTime

            // The TTL is in seconds and the timestamps are in milliseconds. With a TTL of 3600, up
            // to 3,600,000 ms may pass since the configuration timestamp; 3,600,001 ms fails.
            if (timestampNow - configuration.timestamp > TimeUnit.SECONDS.toMillis(storageTtl))
                return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())

            val isConfigFound = paymentConfigurationManager.isOfflineConfigFound
            if (!isConfigFound) {
                return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())
            }
        }

        return OfflineReaderValidator.ApiResult.Ok
    }
}
