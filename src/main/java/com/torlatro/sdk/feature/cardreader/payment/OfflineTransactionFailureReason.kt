/*
 * Defines the closed set of offline payment failures, each a subclass that resolves a localized
 * title and description once, when it is constructed, and hands the two strings up to
 * TransactionFailureReason. Every subclass goes through the private constructor, which takes two
 * string resource ids and translates both with the device locale source, so callers only supply a
 * Translations instance. Subclasses differ mainly in which resource pair they pick: most limit,
 * storage and configuration cases pass one shared resource id for both title and description,
 * reader cancellation uses a cancel resource, and card check failures use the declined title and
 * text pair. Each toString returns a fixed label naming the case.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Sealed, so a when over these reasons can be exhaustive; the primary constructor receives strings
 * that are already translated, so the parent never handles resource ids.
 */
sealed class OfflineTransactionFailureReason(title: String, description: String) :
    TransactionFailureReason(title, description) {
    /**
     * Translation runs eagerly here, each time a reason object is created, so the texts follow the
     * device locale at that moment rather than when they are shown.
     */
    private constructor(translations: Translations, title: Int, description: Int) : this(
        translations.translate(Translations.LocaleSource.Device, title),
        translations.translate(Translations.LocaleSource.Device, description)
    )

    /**
     * Produced from the card-level OfflinePaymentNotEnabled reason by toTransactionFailureReason.
     */
    class OfflineFeatureNotEnabled(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineFeatureNotEnabled"
    }

    /**
     * Produced when the card-level reason is either NotLoggedIn or NotEligible, so both cases read
     * the same to the user.
     */
    class OfflineFeatureNotAvailable(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineFeatureNotAvailable"
    }

    /**
     * Created directly by the validator when the oldest stored transaction is too old, and also
     * mapped from the card-level MaxTimeExceeded.
     */
    class OfflineMaxTimeExceeded(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineMaxTimeExceeded"
    }

    class OfflineAmountTooHigh(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineAmountTooHigh"
    }

    class OfflineAmountTooLow(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineAmountTooLow"
    }

    class OfflineStorageLimitReached(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineStorageLimitReached"
    }

    class OfflineAmountLimitReached(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineAmountLimitReached"
    }

    /**
     * Returned for reader models other than DatecsV3 and DatecsTerminal2, for configurations
     * without store-and-forward support, and for unpaired or unsupported readers.
     */
    class OfflineReaderNotSupport(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineReaderNotSupport"
    }

    /**
     * The reason text comes from the card-level reason's toString and is the only detail carried
     * into this class's toString, for example OfflineDeviceNotSupport(x) when that text is x.
     */
    class OfflineDeviceNotSupport(
        val reason: String,
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineDeviceNotSupport($reason)"
    }

    class OfflineReaderSoftwareOutOfDate(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineReaderSoftwareOutOfDate"
    }

    /**
     * Fallback for any card-level reason that the mapping function does not list.
     */
    class OfflineTechnicalError(
        translations: Translations
    ) : OfflineTransactionFailureReason(
            translations,
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_title,
        ) {
        override fun toString() = "OfflineTechnicalError"
    }

    /**
     * Uses the purchase canceled resource for both title and description.
     */
    class OfflineCanceledByReader(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.purchase_canceled,
        R.string.purchase_canceled
    ) {
        override fun toString() = "OfflineCanceledByReader"
    }

    /**
     * Shares the declined title and text pair with the card check failures below.
     */
    class OfflineReaderResponseInvalid(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.payment_declined_title,
        R.string.payment_declined_text
    ) {
        override fun toString() = "OfflineReaderResponseInvalid"
    }

    class OfflineCemCheckFailed(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.payment_declined_title,
        R.string.payment_declined_text
    ) {
        override fun toString() = "OfflineCemCheckFailed"
    }

    class OfflineTvrCheckFailed(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.payment_declined_title,
        R.string.payment_declined_text
    ) {
        override fun toString() = "OfflineTvrCheckFailed"
    }

    class OfflineTsiCheckFailed(
        translations: Translations
    ) : OfflineTransactionFailureReason(
        translations,
        R.string.payment_declined_title,
        R.string.payment_declined_text
    ) {
        override fun toString() = "OfflineTsiCheckFailed"
    }

    class OfflineAedCheckFailed(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.payment_declined_title,
        R.string.payment_declined_text
    ) {
        override fun toString() = "OfflineAedCheckFailed"
    }

    class OfflineAidCheckFailed(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.payment_declined_title,
        R.string.payment_declined_text
    ) {
        override fun toString() = "OfflineAidCheckFailed"
    }

    /**
     * The error text is kept as a property, but toString returns only Unknown, so the text is
     * visible only by reading error directly.
     */
    class Unknown(
        val error: String,
        translations: Translations
    ) : OfflineTransactionFailureReason(
        translations,
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_title
    ) {
        override fun toString() = "Unknown"
    }

    /**
     * Returned by the validator when the transaction's authorization request id already exists in
     * the offline payment store.
     */
    class OfflinePaymentDuplicated(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_title
    ) {
        override fun toString() = "OfflinePaymentDuplicated"
    }

    class OfflineStoreInvalidData(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_title
    ) {
        override fun toString() = "OfflineStoreInvalidData"
    }

    class OfflineEncryptionFailed(
        translations: Translations
    ) : OfflineTransactionFailureReason(
        translations,
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_title
    ) {
        override fun toString() = "OfflineEncryptionFailed"
    }

    class OfflineDatabaseError(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_title
    ) {
        override fun toString() = "OfflineDatabaseError"
    }

    class OfflineDecryptionFailed(translations: Translations) : OfflineTransactionFailureReason(
        translations,
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_title
    ) {
        override fun toString() = "OfflineDecryptionFailed"
    }
}
