/*
 * Defines the closed set of reasons a card-reader transaction can fail, each carrying a
 * user-facing title and description. Most subclasses pass two Android string resource ids and a
 * Translations instance to the private constructor, which translates both when the object is
 * built. BackendError, CanceledByBackend, AboveMaximum and BelowMinimum instead take ready-made
 * text along with extra data. DeclinedByBackend, RejectedByBackend and ServerError carry backend
 * codes instead of text. Every subclass overrides toString with a fixed name, so logs do not
 * depend on the translated text.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Currency

/**
 * title and description hold text that is already translated. Subclasses fill them either with
 * literal strings through this primary constructor or with resource ids through the private
 * constructor below.
 */
sealed class TransactionFailureReason(val title: String, val description: String) {
    /**
     * Resolves both resource ids with LocaleSource.Device, so the text follows the device
     * language. Translation happens once per instance, so an existing reason keeps its text if the
     * locale changes later.
     */
    private constructor(title: Int, description: Int, translations: Translations) : this(
        translations.translate(Translations.LocaleSource.Device, title),
        translations.translate(Translations.LocaleSource.Device, description)
    )

    /**
     * Uses the generic technical-abort title and message, which many other reasons also use. Code
     * that must tell these reasons apart has to check the type or toString, not the text.
     */
    class InvalidArguments(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        // Returns the class name rather than the title, so a logged reason reads the same in every
        // language. The other subclasses follow the same pattern.
        override fun toString(): String {
            return "InvalidArguments"
        }
    }

    class ReaderDisconnected(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "ReaderDisconnected"
        }
    }

    class CantFetchDescriptors(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "CantFetchDescriptors"
        }
    }

    class EmptyCardEvent(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "EmptyCardEvent"
        }
    }

    class NoInitTransactionCommand(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "NoInitTransactionCommand"
        }
    }

    class NoCaptureGratuityCommand(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "NoCaptureGratuityCommand"
        }
    }

    /**
     * Shares the purchase-timeout texts with InstallmentsTimeout and UncertainPayment.
     */
    class GratuityTimeout(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_timeout_title,
            R.string.purchase_timeout_message,
            translations
        ) {

        override fun toString(): String {
            return "GratuityTimeout"
        }
    }

    class GratuityError(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "GratuityError"
        }
    }

    /**
     * Shares its title with GratuityTooHighError; only the message tells the user whether the tip
     * was too low or too high.
     */
    class GratuityTooLowError(translations: Translations) :
        TransactionFailureReason(
            R.string.gratuity_validation_error_amount_title,
            R.string.gratuity_validation_error_amount_too_low_message,
            translations
        ) {

        override fun toString(): String {
            return "GratuityTooLowError"
        }
    }

    class GratuityTooHighError(translations: Translations) :
        TransactionFailureReason(
            R.string.gratuity_validation_error_amount_title,
            R.string.gratuity_validation_error_amount_too_high_message,
            translations
        ) {

        override fun toString(): String {
            return "GratuityTooHighError"
        }
    }

    /**
     * Uses the amount-validation title with a message about the breakdown sum.
     * AmountBreakdownCurrencyError uses the same title with a currency message instead.
     */
    class AmountBreakdownAmountsError(translations: Translations) :
        TransactionFailureReason(
            R.string.validation_error_amount_title,
            R.string.validation_error_amount_breakdown_sum_message,
            translations
        ) {

        override fun toString(): String {
            return "AmountBreakdownAmountsError"
        }
    }

    class AmountBreakdownCurrencyError(translations: Translations) :
        TransactionFailureReason(
            R.string.validation_error_amount_title,
            R.string.validation_error_amount_breakdown_currency_message,
            translations
        ) {

        override fun toString(): String {
            return "AmountBreakdownCurrencyError"
        }
    }

    /**
     * Shows the same cancelled-by-customer text as CanceledByReader, even though the two reasons
     * come from different steps.
     */
    class GratuityCanceledByReader(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_cancelled_by_customer_title,
            R.string.purchase_cancelled_by_customer_message,
            translations
        ) {

        override fun toString(): String {
            return "GratuityCanceledByReader"
        }
    }

    class NoInitGratuityV3Command(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "NoInitGratuityV3Command"
        }
    }

    /**
     * The only reason that uses the restart-reader texts.
     */
    class InitializationFailed(translations: Translations) :
        TransactionFailureReason(
            R.string.restart_reader_title,
            R.string.restart_reader_message,
            translations
        ) {

        override fun toString(): String {
            return "InitializationFailed"
        }
    }

    /**
     * Shares the generic purchase-cancelled texts with EmptyResponse, EmptyPayload, CanceledByUser
     * and SignatureCanceled.
     */
    class PinEntranceCanceled(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_canceled,
            R.string.purchase_canceled_description,
            translations
        ) {

        override fun toString(): String {
            return "PinEntranceCanceled"
        }
    }

    class EmptyResponse(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_canceled,
            R.string.purchase_canceled_description,
            translations
        ) {

        override fun toString(): String {
            return "EmptyResponse"
        }
    }

    /**
     * Takes its text directly from the caller. error is internal, so it is visible only inside
     * this module. transactionId defaults to null.
     */
    class BackendError(title: String, description: String, internal val error: String?, transactionId: String? = null) :
        TransactionFailureReason(title, description) {

        /**
         * Anyone can read this value, but only code inside this class can assign it. It starts as
         * the constructor argument.
         */
        var transactionId: String? = transactionId
            private set

        /**
         * Fills in the unknown-error title and the purchase-cancelled description from the device
         * locale. transactionId is left at null.
         */
        constructor(translations: Translations, error: String?) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.payment_unknown_error_text),
            translations.translate(Translations.LocaleSource.Device, R.string.purchase_canceled_description),
            error
        )

        override fun toString(): String {
            return "BackendError"
        }
    }

    /**
     * Unlike BackendError, error must be non-null and transactionId is a read-only val fixed at
     * construction.
     */
    class CanceledByBackend(title: String, description: String, internal val error: String, val transactionId: String? = null) :
        TransactionFailureReason(title, description) {

        override fun toString(): String {
            return "CanceledByBackend"
        }
    }

    class EmptyContext(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "EmptyContext"
        }
    }

    class EmptyPayload(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_canceled,
            R.string.purchase_canceled_description,
            translations
        ) {

        override fun toString(): String {
            return "EmptyPayload"
        }
    }

    class UnsupportedConversation(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "UnsupportedConversation"
        }
    }

    /**
     * The only reason that shows the no-internet-connection message. It pairs that message with
     * the purchase-cancelled title.
     */
    class NetworkError(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_canceled,
            R.string.no_internet_connection_error,
            translations
        ) {

        override fun toString(): String {
            return "NetworkError"
        }
    }

    class CanceledByUser(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_canceled,
            R.string.purchase_canceled_description,
            translations
        ) {

        override fun toString(): String {
            return "CanceledByUser"
        }
    }

    class CanceledByReader(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_cancelled_by_customer_title,
            R.string.purchase_cancelled_by_customer_message,
            translations
        ) {

        override fun toString(): String {
            return "CanceledByReader"
        }
    }

    /**
     * Mixes the purchase-cancelled title with the technical-abort message.
     */
    class SignatureTimeout(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_canceled,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "SignatureTimeout"
        }
    }

    class SignatureCanceled(translations: Translations) :
        TransactionFailureReason(
            R.string.purchase_canceled,
            R.string.purchase_canceled_description,
            translations
        ) {

        override fun toString(): String {
            return "SignatureCanceled"
        }
    }

    /**
     * The caller supplies the title and description. The limit is kept as a Long together with its
     * Currency, so a caller can format or compare it without losing the currency.
     */
    class AboveMaximum(title: String, description: String, val maxAmount: Long, val currency: Currency) :
        TransactionFailureReason(title, description) {
        override fun toString(): String {
            return "AboveMaximum"
        }
    }

    /**
     * The mirror of AboveMaximum for a lower limit: caller-supplied text plus minAmount and its
     * Currency.
     */
    class BelowMinimum(title: String, description: String, val minAmount: Long, val currency: Currency) :
        TransactionFailureReason(title, description) {
        override fun toString(): String {
            return "BelowMinimum"
        }
    }

    /**
     * The only reason that uses the missing-bank-info texts.
     */
    class RequireBankVerification(translations: Translations) :
        TransactionFailureReason(
            R.string.miss_bank_info_error_title,
            R.string.miss_bank_info_error_message,
            translations
        ) {
        override fun toString(): String {
            return "RequireBankVerification"
        }
    }

    class EmptyConfiguration(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {
        override fun toString(): String {
            return "EmptyConfiguration"
        }
    }

    /**
     * Uses the technical-abort text like EmptyConfiguration. Only the type and toString
     * distinguish the two.
     */
    class EmptyMinimumAmount(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {
        override fun toString(): String {
            return "EmptyMinimumAmount"
        }
    }

    class PaymentMethodNotSupported(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {
        override fun toString(): String {
            return "PaymentMethodNotSupported"
        }
    }

    class CurrencyNotSupported(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {
        override fun toString(): String {
            return "CurrencyNotSupported"
        }
    }

    class MerchantProductCapabilityMissing(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {
        override fun toString(): String {
            return "MerchantProductCapabilityMissing"
        }
    }

    class InvalidSwipeData(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {
        override fun toString(): String {
            return "InvalidSwipeData"
        }
    }

    /**
     * traceId is optional and defaults to null. PermissionDenied, ConflictRequest and
     * TooManyRequests carry the same optional field on top of the technical-abort text.
     */
    class AuthRequired(translations: Translations, val traceId: String? = null) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        /**
         * An expression body that returns the same kind of fixed name as the block-bodied
         * overrides.
         */
        override fun toString(): String = "AuthRequired"
    }

    class InstallmentsTimeout(translations: Translations) :
        TransactionFailureReason(R.string.purchase_timeout_title, R.string.purchase_timeout_message, translations) {

        override fun toString(): String {
            return "InstallmentsTimeout"
        }
    }

    /**
     * Supplies no title or description text. The decline reason lives only in declineReason and is
     * appended to toString, so a reason "X" logs as DeclinedByBackend[X].
     */
    class DeclinedByBackend(val declineReason: String, val traceId: String? = null) : TransactionFailureReason("", "") {
        override fun toString(): String = "DeclinedByBackend[${declineReason}]"
    }

    /**
     * Like DeclinedByBackend, it carries no display text. errorCode is appended to toString, so a
     * code "E1" logs as RejectedByBackend[E1].
     */
    class RejectedByBackend(val errorCode: String, val traceId: String? = null) : TransactionFailureReason("", "") {
        override fun toString(): String = "RejectedByBackend[${errorCode}]"
    }

    /**
     * Carries no display text. errorCode appears in toString, for example ServerError[E1].
     */
    class ServerError(val errorCode: String, val traceId: String? = null) : TransactionFailureReason("", "") {
        override fun toString(): String = "ServerError[${errorCode}]"
    }

    /**
     * Reuses the purchase-timeout texts, so the user sees the same message as for a gratuity or
     * installments timeout.
     */
    class UncertainPayment(translations: Translations) :
        TransactionFailureReason(R.string.purchase_timeout_title, R.string.purchase_timeout_message, translations) {

        override fun toString(): String {
            return "UncertainPayment"
        }
    }

    class PermissionDenied(translations: Translations, val traceId: String? = null) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "PermissionDenied"
        }

    }

    class ConflictRequest(translations: Translations, val traceId: String? = null) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "ConflictRequest"
        }

    }

    class TooManyRequests(translations: Translations, val traceId: String? = null) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "TooManyRequests"
        }

    }

    /**
     * Shows the technical-abort text, unlike NetworkError, which shows the no-internet message.
     */
    class NetworkTimeout(translations: Translations) :
        TransactionFailureReason(
            R.string.technical_error_abort_title,
            R.string.technical_error_abort_message,
            translations
        ) {

        override fun toString(): String {
            return "NetworkTimeout"
        }

    }

}
