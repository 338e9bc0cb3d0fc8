/*
 * Declares the offline payment contract shared with the PayPal manager, with declarations only and
 * no logic. It covers looking up stored payments and inserting them for debugging, device
 * attestation, account and amount eligibility, and whether the network is required. It also covers
 * retention and expiry of stored data, running totals, decisions on whether cached payment or
 * reader configuration is still valid, custom limits and entry mode support.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineAvailabilityValidator
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig

interface SharedOfflinePaymentManager {

    /**
     * Checks if a payment with this [authorizationRequestId] exists in the local storage
     */
    fun paymentExists(authorizationRequestId: String): Boolean

    /**
     * Takes an already built StoredPayment rather than the reader and transaction inputs that the
     * PayPal store method needs; storedDebugDeclinedPayment does the same for declined payments.
     */
    fun storedDebugPayment(payment: StoredPayment)

    fun storedDebugDeclinedPayment(payment: StoredDeclinedPayment)

    /**
     * Collect attestation
     */
    fun checkAttestation(): OfflineAttestation.Result

    /**
     * Checks the offline limitation accounts
     */
    fun checkAccountEligible(offlineConfig: OfflineConfig): OfflineAvailabilityValidator.ApiResult

    /**
     * Checks the offline availability
     */
    fun checkAvailability(amount: Long?, offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult

    /**
     * Whether a network connection is required depends both on the requested processing mode and
     * on whether an offline configuration was found.
     */
    fun isNetworkPrerequisite(processingMode: ProcessingMode, isOfflineConfigFound: Boolean): Boolean

    /**
     * The number of seconds a [StoredPayment] is retained in the storage before it gets deleted.
     */
    val retentionSeconds: Long

    val totalStoredAmount: Long

    val totalDeclinedPayments: Int

    /**
     * Nullable, so callers must handle the case where no time is available; the result has the
     * same type that isExceedMaxOfflineTime accepts.
     */
    fun getOldestTransactionTime(): Long?

    val isBetaFlagEnabled: Boolean

    val isDeviceSupported: Boolean

    /**
     * Schedules the background job that applies retentionSeconds; deleteAllExpired performs the
     * same purge directly and returns an Int.
     */
    fun enqueueRetentionWork()

    fun deleteAllExpired(): Int

    /**
     * Drop all stored data
     */
    fun deleteAll()

    /**
     * Gets a list of [OfflinePaymentInfo] objects.
     */
    val offlinePayments: List<OfflinePaymentInfo>

    fun isExceedMaxOfflineTime(oldestTransactionTime: Long?): Boolean

    /**
     * The payment configuration cache is judged only by its timestamp, while reader configuration
     * is judged per reader, and a null configuration is accepted as input.
     */
    fun shouldInvalidatePaymentConfigurationCache(cacheTimestamp: Long): Boolean
    fun shouldInvalidateReaderConfigurationCache(configuration: ReaderConfiguration?, info: CardReaderInfo): Boolean

    /**
     * Custom limits
     */
    val customLimits: OfflinePaymentLimits?

    fun setCustomLimits(offlinePaymentLimits: OfflinePaymentLimits)

    /**
     * Counterpart of setCustomLimits; customLimits is nullable, so it can report that no custom
     * limits are set.
     */
    fun resetCustomLimits()

    /**
     * The entry mode is passed as a raw String, so callers must supply the same spelling that
     * implementations compare against.
     */
    fun isEntryModeSupported(paymentConfiguration: PaymentConfiguration, readerModel: ReaderModel, entryMode: String): Boolean

    /**
     * Components
     */
    val offlineLimitationsStorage: OfflineLimitationsStorage
}
