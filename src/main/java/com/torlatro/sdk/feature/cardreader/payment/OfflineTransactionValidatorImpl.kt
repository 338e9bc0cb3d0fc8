/*
 * Validates whether a transaction may be taken offline by running checks in a fixed order and
 * returning the first failure: store-and-forward support in the reader configuration
 * (checkPrerequisites only), a duplicate authorization id, reader model and availability for the
 * amount, then the age of the oldest stored transaction. The SharedOfflinePaymentManager holds the
 * stored-payment state and is asked for existence, availability and oldest time. Card-level
 * availability failures are converted through toTransactionFailureReason, and only limit-related
 * ones are reported to analytics, and only when the caller asks.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidationResult.Failed
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidationResult.Ok
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineAvailabilityValidator
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported

internal class OfflineTransactionValidatorImpl(
    private val translations: Translations,
    private val offlinePaymentManager: SharedOfflinePaymentManager,
    private val reporter: StoreAndForwardAnalyticsReporter
) : OfflineTransactionValidator {

    private fun checkOfflineConfig(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        doReportFailure: Boolean
    ): OfflineTransactionValidationResult {
        // Only the two Datecs models look up a config; find skips null entries and yields null
        // when no entry matches, and that null is passed on to the availability check.
        val offlineConfig = when (readerModel) {
            ReaderModel.DatecsV3,
            ReaderModel.DatecsTerminal2 -> transactionInfo.paymentConfiguration
                .offlineConfigs
                .find { it?.readerModel == readerModel }

            else -> return Failed(
                OfflineTransactionFailureReason.OfflineReaderNotSupport(
                    translations,
                )
            )
        }

        // Amount and config go to the manager; a Failed result returns early with the mapped
        // reason, while any other result falls through to Ok.
        offlinePaymentManager.checkAvailability(
            transactionInfo.amount(),
            offlineConfig,
        ).also {
            if (it is OfflineAvailabilityValidator.ApiResult.Failed) {
                // Reporting uses the raw card-level reason, before it is mapped to a
                // transaction-level one.
                if (doReportFailure) {
                    reportStoreAndForwardExceededLimit(transactionInfo, it.reason)
                }
                return Failed(it.reason.toTransactionFailureReason(translations))
            }
        }

        return Ok
    }

    private fun reportStoreAndForwardExceededLimit(
        transactionInfo: TransactionInfo,
        reason: OfflineCardFailureReason
    ) {
        // Only three limit reasons produce an event, for example AmountTooHigh is reported as
        // MaxAmount; every other reason returns without reporting.
        val limitType = when (reason) {
            is OfflineCardFailureReason.OfflineStorageLimitReached -> "TotalCount"
            is OfflineCardFailureReason.OfflineAmountLimitReached -> "TotalAmount"
            is OfflineCardFailureReason.AmountTooHigh -> "MaxAmount"
            else -> return
        }

        reporter.report(
            StoreAndForwardAnalyticsReporter.Event.StoreAndForwardExceededLimit(
                transactionInfo,
                limitType
            )
        )
    }

    override fun checkPrerequisites(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        readerConfig: ReaderConfiguration,
        doReportFailure: Boolean
    ): OfflineTransactionValidationResult {
        // Any value other than Supported fails here, before the duplicate, limit and time checks
        // run and before any analytics report.
        if (readerConfig.storeAndForwardSupport != StoreAndForwardSupported.Supported) {
            return Failed(
                OfflineTransactionFailureReason.OfflineReaderNotSupport(translations)
            )
        }

        return validateOfflineTransaction(
            transactionInfo,
            readerModel,
            doReportFailure
        )
    }

    override fun validateOfflineTransaction(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        doReportFailure: Boolean
    ): OfflineTransactionValidationResult {
        val authorizationId = transactionInfo.authorizationRequestId()
        // A null authorization id skips the duplicate check entirely; otherwise the id is looked
        // up in its string form.
        if (authorizationId != null && offlinePaymentManager.paymentExists(authorizationId.toString())) {
            return Failed(
                OfflineTransactionFailureReason.OfflinePaymentDuplicated(translations)
            )
        }

        checkOfflineConfig(transactionInfo, readerModel, doReportFailure).also {
            if (it is Failed) {
                return it
            }
        }

        // Reached only after the config check passed; whether the oldest time counts as too old is
        // decided by the manager.
        val oldestTransactionTime = offlinePaymentManager.getOldestTransactionTime()
        if (offlinePaymentManager.isExceedMaxOfflineTime(oldestTransactionTime)) {
            return Failed(
                OfflineTransactionFailureReason.OfflineMaxTimeExceeded(translations)
            )
        }

        return Ok
    }
}
