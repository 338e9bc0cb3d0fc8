/*
 * Maps card-level offline availability failures onto transaction-level failure reasons, whose
 * texts are translated when each reason is built. Several card reasons collapse into one
 * transaction reason, and any reason not listed falls to OfflineTechnicalError.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Called by the validator on a Failed availability result; because of the else branch, a newly
 * added card-level reason still compiles and surfaces as a technical error.
 */
internal fun OfflineCardFailureReason.toTransactionFailureReason(translations: Translations):
    OfflineTransactionFailureReason = when (this) {
    is OfflineCardFailureReason.NotLoggedIn,
    is OfflineCardFailureReason.NotEligible -> {
        // Not being logged in and not being eligible are both presented as the feature being
        // unavailable.
        OfflineTransactionFailureReason.OfflineFeatureNotAvailable(translations)
    }
    is OfflineCardFailureReason.OfflinePaymentNotEnabled -> {
        OfflineTransactionFailureReason.OfflineFeatureNotEnabled(
            translations,
        )
    }
    is OfflineCardFailureReason.MaxTimeExceeded -> {
        OfflineTransactionFailureReason.OfflineMaxTimeExceeded(translations)
    }
    is OfflineCardFailureReason.OfflineStorageLimitReached -> {
        OfflineTransactionFailureReason.OfflineStorageLimitReached(
            translations,
        )
    }
    is OfflineCardFailureReason.OfflineAmountLimitReached -> {
        OfflineTransactionFailureReason.OfflineAmountLimitReached(
            translations,
        )
    }
    is OfflineCardFailureReason.AmountTooHigh -> {
        OfflineTransactionFailureReason.OfflineAmountTooHigh(
            translations,
        )
    }
    is OfflineCardFailureReason.AmountTooLow -> {
        OfflineTransactionFailureReason.OfflineAmountTooLow(
            translations,
        )
    }
    is OfflineCardFailureReason.ReaderNotPaired,
    is OfflineCardFailureReason.ReaderNotSupported -> {
        // An unpaired reader is reported the same way as an unsupported one.
        OfflineTransactionFailureReason.OfflineReaderNotSupport(
            translations,
        )
    }
    is OfflineCardFailureReason.DeviceNotSupported -> {
        // The card reason's own toString becomes the stored reason text, so its format decides
        // what OfflineDeviceNotSupport prints.
        OfflineTransactionFailureReason.OfflineDeviceNotSupport(
            this.toString(),
            translations,
        )
    }
    is OfflineCardFailureReason.ReaderSoftwareOutOfDate -> {
        OfflineTransactionFailureReason.OfflineReaderSoftwareOutOfDate(
            translations,
        )
    }
    else -> OfflineTransactionFailureReason.OfflineTechnicalError(translations)
}
