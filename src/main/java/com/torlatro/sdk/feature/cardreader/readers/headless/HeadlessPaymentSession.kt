/*
 * Turns internal card-reader transaction data into the public payment event and failure types of
 * the headless API. Every function is a stateless mapping. Gratuity request types map one to one.
 * A completed transaction's post-online-auth error string maps to a reader finalization reason.
 * Transaction failure reasons map to public failure reasons through toPublicFailureReason, which
 * passes offline reasons without their own branch to toOfflineSystemError. It throws for reasons
 * the headless flow is not expected to produce, so callers must divert uncertain payments before
 * calling it.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.InvalidAmountReason
import com.torlatro.sdk.OfflineAuthCheckType
import com.torlatro.sdk.OfflineSystemErrorReason
import com.torlatro.sdk.PaymentEvent
import com.torlatro.sdk.PaymentFailureReason
import com.torlatro.sdk.TimeoutStage
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.PostOnlineAuthError
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * The when has no else branch, so it stays exhaustive only while each GratuityRequestType subtype
 * has its own branch here, and a new subtype stops compilation until it is mapped.
 */
internal fun GratuityRequestType.into(): PaymentEvent.Gratuity.Type = when (this) {
    is GratuityRequestType.Extra -> PaymentEvent.Gratuity.Type.Extra
    is GratuityRequestType.Percent -> PaymentEvent.Gratuity.Type.Percent
    is GratuityRequestType.Total -> PaymentEvent.Gratuity.Type.Total
}

/**
 * Extracts the reader finalization failure reason of a completed PayPal transaction, if any.
 */
internal fun Transaction.State.Completed.readerFinalizationFailureReason() =
    (result as? Transaction.PayPalResultPayload)?.readerFinalizationFailureReason()

/**
 * postOnlineAuthError is compared with the names of PostOnlineAuthError constants, so the match is
 * an exact, case-sensitive string comparison. For example, "FINISH_TX_ERROR" gives
 * FINISH_TRANSACTION_ERROR. A null value or any other string gives null, which callers read as no
 * finalization failure. Renaming one of these enum constants changes the string it matches.
 */
internal fun Transaction.PayPalResultPayload.readerFinalizationFailureReason() = when (postOnlineAuthError) {
    PostOnlineAuthError.READER_DISCONNECTED.name -> PaymentEvent.ReaderFinalizationFailureReason.READER_DISCONNECTED
    PostOnlineAuthError.FINISH_TX_ERROR.name -> PaymentEvent.ReaderFinalizationFailureReason.FINISH_TRANSACTION_ERROR
    // The public names differ from the internal ones (FINISH_TX_ERROR becomes
    // FINISH_TRANSACTION_ERROR, DISPLAY_SCREEN_ERROR becomes DISPLAY_APPROVED_SCREEN_ERROR), so
    // keep each pair aligned by meaning, not by spelling.
    PostOnlineAuthError.DISPLAY_SCREEN_ERROR.name -> PaymentEvent.ReaderFinalizationFailureReason.DISPLAY_APPROVED_SCREEN_ERROR
    else -> null
}

/**
 * Maps offline-specific failure reasons to OfflineSystemError.
 */
internal fun OfflineTransactionFailureReason.toOfflineSystemError() = when (this) {
    is OfflineTransactionFailureReason.OfflineFeatureNotEnabled -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.FeatureNotEnabled)
    is OfflineTransactionFailureReason.OfflineFeatureNotAvailable -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.FeatureNotAvailable)
    is OfflineTransactionFailureReason.OfflineMaxTimeExceeded -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.MaxTimeExceeded())
    is OfflineTransactionFailureReason.OfflineStorageLimitReached -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.StorageLimitReached())
    is OfflineTransactionFailureReason.OfflineAmountTooHigh -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.AmountTooHigh())
    is OfflineTransactionFailureReason.OfflineAmountTooLow -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.AmountTooLow())
    is OfflineTransactionFailureReason.OfflineAmountLimitReached -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.AmountLimitReached())
    is OfflineTransactionFailureReason.OfflineReaderNotSupport -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.ReaderNotSupported)
    is OfflineTransactionFailureReason.OfflineDeviceNotSupport -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.DeviceNotSupported(reason))
    is OfflineTransactionFailureReason.OfflineReaderSoftwareOutOfDate -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.ReaderSoftwareOutdated)
    is OfflineTransactionFailureReason.OfflinePaymentDuplicated -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.PaymentDuplicated)
    else -> PaymentFailureReason.ValidationError.OfflineSystemError(OfflineSystemErrorReason.TechnicalError(this.toString()))
}

/**
 * readerConfigurationError only changes the CanceledByUser case. For example, with "bad config" a
 * user cancellation is reported as ReaderConfigurationError("bad config"), while with null it
 * becomes CancelledByUser. Every other branch ignores this parameter. The function throws
 * IllegalStateException through error() for GratuityCanceledByReader, SignatureCanceled,
 * PinEntranceCanceled, SignatureTimeout and UncertainPayment, so callers must keep those reasons
 * out of this path.
 */
internal fun TransactionFailureReason.toPublicFailureReason(readerConfigurationError: String? = null): PaymentFailureReason {
    // Branch order matters. The six specific OfflineTransactionFailureReason subtypes are listed
    // before the general `is OfflineTransactionFailureReason` branch, and that branch catches
    // every other offline subtype and hands it to toOfflineSystemError. Any offline subtype that
    // toOfflineSystemError does not list ends up as a TechnicalError carrying its toString().
    // Moving the general branch above the specific ones would send those six checks to the
    // system-error mapping instead of OfflineAuthorizationDeclined. The generic technical fallback
    // likewise exposes the reason's toString() as its message.
    return when (this) {
        // Authorization Failures
        is TransactionFailureReason.BackendError -> PaymentFailureReason.AuthorizationFailure.TransactionDeclined(description)
        is TransactionFailureReason.CanceledByBackend -> PaymentFailureReason.Cancellation.CancelledByBackend(description)
        is TransactionFailureReason.DeclinedByBackend -> PaymentFailureReason.AuthorizationFailure.TransactionDeclined(declineReason)
        is TransactionFailureReason.RejectedByBackend -> PaymentFailureReason.AuthorizationFailure.TransactionRejected(errorCode, traceId)
        is TransactionFailureReason.ServerError -> PaymentFailureReason.AuthorizationFailure.ServerError(errorCode, traceId)

        // Technical Errors
        is TransactionFailureReason.NetworkError -> PaymentFailureReason.TechnicalError.NetworkError
        is TransactionFailureReason.NetworkTimeout -> PaymentFailureReason.TechnicalError.NetworkTimeout
        is TransactionFailureReason.ReaderDisconnected -> PaymentFailureReason.TechnicalError.ReaderDisconnected
        is TransactionFailureReason.InitializationFailed -> PaymentFailureReason.TechnicalError.ReaderError
        is TransactionFailureReason.CanceledByUser -> readerConfigurationError?.let { PaymentFailureReason.TechnicalError.ReaderConfigurationError(it) }
            ?: PaymentFailureReason.Cancellation.CancelledByUser

        // Card declined by the reader
        is TransactionFailureReason.CanceledByReader -> PaymentFailureReason.AuthorizationFailure.TransactionDeclined("CARD_DECLINED_BY_READER")

        // These should NOT happen in Headless API flow
        is TransactionFailureReason.GratuityCanceledByReader ->
            error("GratuityCanceledByReader should not happen in headless API flow - gratuity handled programmatically")
        is TransactionFailureReason.SignatureCanceled ->
            error("SignatureCanceled should not happen in headless API flow - no signature UI")
        is TransactionFailureReason.PinEntranceCanceled ->
            error("PinEntranceCanceled should not happen in headless API flow - PIN handled by reader")

        // Validation Errors
        is TransactionFailureReason.AboveMaximum -> PaymentFailureReason.ValidationError.InvalidAmount(InvalidAmountReason.AboveMaximum(maxAmount, currency))
        is TransactionFailureReason.BelowMinimum -> PaymentFailureReason.ValidationError.InvalidAmount(InvalidAmountReason.BelowMinimum(minAmount, currency))
        is TransactionFailureReason.AmountBreakdownAmountsError,
        is TransactionFailureReason.AmountBreakdownCurrencyError -> PaymentFailureReason.ValidationError.InvalidAmount(InvalidAmountReason.InvalidBreakdown)
        is TransactionFailureReason.GratuityTooLowError -> PaymentFailureReason.TechnicalError.GenericTechnicalError("Gratuity amount too low")
        is TransactionFailureReason.GratuityTooHighError -> PaymentFailureReason.TechnicalError.GenericTechnicalError("Gratuity amount too high")
        is TransactionFailureReason.PaymentMethodNotSupported -> PaymentFailureReason.ValidationError.PaymentMethodNotSupported
        is TransactionFailureReason.CurrencyNotSupported -> PaymentFailureReason.ValidationError.CurrencyNotSupported
        is TransactionFailureReason.MerchantProductCapabilityMissing -> PaymentFailureReason.ValidationError.MerchantProductCapabilityMissing
        is TransactionFailureReason.InvalidArguments -> PaymentFailureReason.ValidationError.InvalidArguments

        // Prerequisite Required
        is TransactionFailureReason.AuthRequired -> PaymentFailureReason.PrerequisiteRequired.AuthRequired
        is TransactionFailureReason.RequireBankVerification -> PaymentFailureReason.PrerequisiteRequired.BankVerificationRequired
        // Timeouts; a signature timeout should not happen without a signature UI
        is TransactionFailureReason.GratuityTimeout -> PaymentFailureReason.Cancellation.Timeout(TimeoutStage.Gratuity)
        is TransactionFailureReason.SignatureTimeout -> error("SignatureTimeout should not happen in headless API flow - no signature UI")
        is TransactionFailureReason.InstallmentsTimeout -> PaymentFailureReason.Cancellation.Timeout(TimeoutStage.Installment)

        // Technical Errors
        is TransactionFailureReason.InvalidSwipeData -> PaymentFailureReason.TechnicalError.InvalidSwipeData
        is TransactionFailureReason.PermissionDenied -> PaymentFailureReason.TechnicalError.PermissionDenied(traceId)
        is TransactionFailureReason.ConflictRequest -> PaymentFailureReason.TechnicalError.ConflictRequest(traceId)
        is TransactionFailureReason.TooManyRequests -> PaymentFailureReason.TechnicalError.TooManyRequests(traceId)

        // Fallback for unmapped technical errors
        is TransactionFailureReason.CantFetchDescriptors,
        is TransactionFailureReason.EmptyCardEvent,
        is TransactionFailureReason.NoInitTransactionCommand,
        is TransactionFailureReason.NoCaptureGratuityCommand,
        is TransactionFailureReason.GratuityError,
        is TransactionFailureReason.NoInitGratuityV3Command,
        is TransactionFailureReason.EmptyResponse,
        is TransactionFailureReason.EmptyContext,
        is TransactionFailureReason.EmptyPayload,
        is TransactionFailureReason.UnsupportedConversation,
        is TransactionFailureReason.EmptyConfiguration,
        is TransactionFailureReason.EmptyMinimumAmount -> PaymentFailureReason.TechnicalError.GenericTechnicalError(toString())

        // Offline payment mappings
        is OfflineTransactionFailureReason.OfflineCanceledByReader -> PaymentFailureReason.Cancellation.CancelledByCustomer
        is OfflineTransactionFailureReason.OfflineReaderResponseInvalid -> PaymentFailureReason.AuthorizationFailure.OfflineAuthorizationDeclined(
            OfflineAuthCheckType.READER_RESPONSE_INVALID,
            "Reader response was invalid during offline authorization"
        )
        is OfflineTransactionFailureReason.OfflineCemCheckFailed -> PaymentFailureReason.AuthorizationFailure.OfflineAuthorizationDeclined(
            OfflineAuthCheckType.CARD_ENTRY_MODE,
            "Card entry mode check failed"
        )
        is OfflineTransactionFailureReason.OfflineTvrCheckFailed -> PaymentFailureReason.AuthorizationFailure.OfflineAuthorizationDeclined(
            OfflineAuthCheckType.TVR,
            "Terminal verification results check failed"
        )
        is OfflineTransactionFailureReason.OfflineTsiCheckFailed -> PaymentFailureReason.AuthorizationFailure.OfflineAuthorizationDeclined(
            OfflineAuthCheckType.TSI,
            "Transaction status information check failed"
        )
        is OfflineTransactionFailureReason.OfflineAedCheckFailed -> PaymentFailureReason.AuthorizationFailure.OfflineAuthorizationDeclined(
            OfflineAuthCheckType.APPLICATION_EXPIRATION_DATE,
            "Application expiration date check failed"
        )
        is OfflineTransactionFailureReason.OfflineAidCheckFailed -> PaymentFailureReason.AuthorizationFailure.OfflineAuthorizationDeclined(
            OfflineAuthCheckType.APPLICATION_IDENTIFIER,
            "Application identifier check failed"
        )
        is OfflineTransactionFailureReason -> toOfflineSystemError()

        // UncertainPayment should be handled separately in bridgeTransactionState().
        is TransactionFailureReason.UncertainPayment ->
            error("UncertainPayment should be handled separately in bridgeTransactionState() and should not reach toPublicFailureReason()")
    }
}
