/*
 * Declares the offline validation contract and a factory that builds its internal implementation.
 * checkPrerequisites adds a reader configuration check in front of the checks run by
 * validateOfflineTransaction; both return Ok or Failed and, when doReportFailure is true, may emit
 * analytics for exceeded limits.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

interface OfflineTransactionValidator {
    fun checkPrerequisites(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        readerConfig: ReaderConfiguration,
        doReportFailure: Boolean
    ): OfflineTransactionValidationResult

    fun validateOfflineTransaction(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        doReportFailure: Boolean
    ): OfflineTransactionValidationResult

    companion object {
        /**
         * Builds the implementation from the shared translations, offline payment manager and
         * analytics reporter.
         */
        internal fun create(
            translations: Translations,
            offlinePaymentManager: SharedOfflinePaymentManager,
            reporter: StoreAndForwardAnalyticsReporter,
        ): OfflineTransactionValidator = OfflineTransactionValidatorImpl(
            translations,
            offlinePaymentManager,
            reporter,
        )
    }
}
