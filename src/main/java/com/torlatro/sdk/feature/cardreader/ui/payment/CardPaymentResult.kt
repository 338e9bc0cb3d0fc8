/*
 * Defines the parcelable outcome that a card payment screen returns to its host, and converts the
 * payment layer's transaction failure reasons into that outcome. CardPaymentResult is a sealed
 * hierarchy of three variants. Each variant carries the reader connection type string beside its
 * own data, and each implements the matching TorlatroResult sub-interface, so generic result
 * handling can treat it as completed, failed or cancelled. The toPaymentResult extension switches
 * on the subtype of a TransactionFailureReason and builds a Failed or Canceled variant, passing
 * the caller's connection type through unchanged. Nothing here produces a success; a Completed
 * variant has to be built directly from a transaction payload.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.*
import com.torlatro.sdk.feature.cardreader.payment.failure.CardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * What a card payment screen hands back to the host, with the way the reader was connected.
 */
sealed class CardPaymentResult : TorlatroResult {

    /**
     * Successful payment holding the transaction's result payload, typed to match
     * TorlatroResult.Completed's type argument. Parcelize writes only primary-constructor
     * properties, so the payload and readerConnectionType are what survive when the result crosses
     * a Parcel, as they do for the other variants. No branch of toPaymentResult creates this
     * variant.
     */
    @Parcelize
    class Completed(
        override val payload: Transaction.ResultPayload,
        val readerConnectionType: String
    ) : CardPaymentResult(), TorlatroResult.Completed<Transaction.ResultPayload>

    /**
     * Failure variant whose reason is marked RawValue, so Parcelize writes it with
     * Parcel.writeValue rather than a typed Parcelable call. A FailureReason implementation that
     * the Parcel cannot write therefore fails at runtime, not at compile time. toPaymentResult
     * fills it with either a CardFailureReason or an OfflineCardFailureReason.
     */
    @Parcelize
    class Failed(
        override val reason: @RawValue FailureReason,
        val readerConnectionType: String
    ) : CardPaymentResult(), TorlatroResult.Failed

    /**
     * Cancellation variant. Because transactionId defaults to null and comes first, a caller that
     * omits it must pass readerConnectionType by name. In toPaymentResult only the backend-cancel
     * branch supplies an id. User, reader and timeout cancellations leave it null, and timeouts
     * such as GratuityTimeout, SignatureTimeout and InstallmentsTimeout are reported as Canceled
     * rather than Failed, so the host sees them as a cancellation.
     */
    @Parcelize
    class Canceled(
        val transactionId: String? = null,
        val readerConnectionType: String
    ) : CardPaymentResult(), TorlatroResult.Cancelled
}

/**
 * Maps each failure reason to a result by its subtype. The when is the expression body and has no
 * else branch, so every subtype must be matched; a newly added reason stops compilation here until
 * it is mapped. Only a few online reasons get dedicated types: IllegalArguments, NetworkError,
 * NetworkTimeout, AboveMaximum, BelowMinimum and NotAuthorized. Most others become a
 * TechnicalError whose message is the reason's simple name, for example EmptyResponse gives
 * TechnicalError(message = "EmptyResponse"), so hosts can tell them apart only by that string.
 * BackendError also keeps its transactionId, and OfflineDeviceNotSupport forwards its own reason
 * text as the message.
 */
fun TransactionFailureReason.toPaymentResult(readerConnectionType: String) =
    when (this) {
        //generic errors
        is InvalidArguments -> CardPaymentResult.Failed(
            CardFailureReason.IllegalArguments(),
            readerConnectionType
        )
        is ReaderDisconnected -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "ReaderDisconnected"),
            readerConnectionType
        )
        is CantFetchDescriptors -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "CantFetchDescriptors"),
            readerConnectionType
        )
        is EmptyCardEvent -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "EmptyCardEvent"),
            readerConnectionType
        )
        is NoInitTransactionCommand -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "NoInitTransactionCommand"),
            readerConnectionType
        )
        is NoCaptureGratuityCommand -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "NoCaptureGratuityCommand"),
            readerConnectionType
        )
        is NoInitGratuityV3Command -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "NoInitGratuityV3Command"),
            readerConnectionType
        )
        is GratuityError -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "GratuityError"),
            readerConnectionType
        )
        is InitializationFailed -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "InitializationFailed"),
            readerConnectionType
        )
        is EmptyResponse -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "EmptyResponse"),
            readerConnectionType
        )
        is BackendError -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "BackendError", transactionId = transactionId),
            readerConnectionType
        )
        is CanceledByBackend -> CardPaymentResult.Canceled(transactionId,readerConnectionType)
        is EmptyContext -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "EmptyContext"),
            readerConnectionType
        )
        is EmptyPayload -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "EmptyPayload"),
            readerConnectionType
        )
        is UnsupportedConversation -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "UnsupportedConversation"),
            readerConnectionType
        )

        //flow errors
        is NetworkError -> CardPaymentResult.Failed(CardFailureReason.NetworkError(),readerConnectionType)
        is NetworkTimeout -> CardPaymentResult.Failed(CardFailureReason.NetworkTimeout(),readerConnectionType)
        is AboveMaximum -> CardPaymentResult.Failed(CardFailureReason.AboveMaximum(),readerConnectionType)
        is BelowMinimum -> CardPaymentResult.Failed(CardFailureReason.BelowMinimum(),readerConnectionType)
        is RequireBankVerification ->
            CardPaymentResult.Failed(
                CardFailureReason.TechnicalError(message = "RequireBankVerification"),
                readerConnectionType
            )
        is EmptyConfiguration ->
            CardPaymentResult.Failed(
                CardFailureReason.TechnicalError(message = "EmptyConfiguration"), readerConnectionType
            )
        is EmptyMinimumAmount ->
            CardPaymentResult.Failed(
                CardFailureReason.TechnicalError(message = "EmptyMinimumAmount"), readerConnectionType
            )
        is PaymentMethodNotSupported ->
            CardPaymentResult.Failed(
                CardFailureReason.TechnicalError(message = "PaymentMethodNotSupported"), readerConnectionType
            )
        is CurrencyNotSupported ->
            CardPaymentResult.Failed(
                CardFailureReason.TechnicalError(message = "CurrencyNotSupported"), readerConnectionType
            )
        is InvalidSwipeData ->
            CardPaymentResult.Failed(
                CardFailureReason.TechnicalError(message = "InvalidSwipeData"), readerConnectionType
            )

        is AuthRequired ->
            CardPaymentResult.Failed(CardFailureReason.NotAuthorized(), readerConnectionType)


        //cancelled, timeout etc
        is GratuityTimeout,
        is GratuityCanceledByReader,
        is PinEntranceCanceled,
        is CanceledByUser,
        is CanceledByReader,
        is SignatureTimeout,
        is SignatureCanceled,
        is InstallmentsTimeout -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)

        //offline flow errors
        is OfflineTransactionFailureReason.OfflineFeatureNotEnabled -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentNotEnabled(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineFeatureNotAvailable -> CardPaymentResult.Failed(
            OfflineCardFailureReason.NotEligible(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineMaxTimeExceeded -> CardPaymentResult.Failed(
            OfflineCardFailureReason.MaxTimeExceeded(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineStorageLimitReached -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflineStorageLimitReached(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineAmountLimitReached -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflineAmountLimitReached(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineAmountTooHigh -> CardPaymentResult.Failed(
            OfflineCardFailureReason.AmountTooHigh(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineAmountTooLow -> CardPaymentResult.Failed(
            OfflineCardFailureReason.AmountTooLow(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineDeviceNotSupport -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = this.reason),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineReaderNotSupport -> CardPaymentResult.Failed(
            OfflineCardFailureReason.ReaderNotSupported(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineReaderSoftwareOutOfDate -> CardPaymentResult.Failed(
            OfflineCardFailureReason.ReaderSoftwareOutOfDate(),
            readerConnectionType
        )
        is OfflineTransactionFailureReason.OfflineTechnicalError -> {
            // Offline technical errors map to the single Unknown object and carry no detail from
            // the source reason. By contrast, OfflineTransactionFailureReason.Unknown further down
            // becomes OfflinePaymentDeclined("Unknown"), so the two land in different result
            // types. Every offline branch that follows produces OfflinePaymentDeclined and differs
            // only in the code string passed in: OfflineAidCheckFailed gives "AID", and
            // OfflinePaymentDuplicated gives "DuplicatedPayment". A host that reads this string
            // depends on these exact literals.
            CardPaymentResult.Failed(OfflineCardFailureReason.Unknown, readerConnectionType)
        }

        is OfflineTransactionFailureReason.OfflineReaderResponseInvalid -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("IRR"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflineCemCheckFailed -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("CEM"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflineAidCheckFailed -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("AID"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflineTvrCheckFailed -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("TVR"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflineTsiCheckFailed -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("TSI"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflineAedCheckFailed -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("AED"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflineCanceledByReader -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("CBR"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.Unknown -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("Unknown"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflinePaymentDuplicated -> CardPaymentResult.Failed(
            OfflineCardFailureReason.OfflinePaymentDeclined("DuplicatedPayment"),
            readerConnectionType
        )

        is OfflineTransactionFailureReason.OfflineStoreInvalidData ->
            CardPaymentResult.Failed(
                OfflineCardFailureReason.OfflinePaymentDeclined("OfflineStoreInvalidData"),
                readerConnectionType
            )

        is OfflineTransactionFailureReason.OfflineEncryptionFailed ->
            CardPaymentResult.Failed(
                OfflineCardFailureReason.OfflinePaymentDeclined("OfflineEncryptionFailed"),
                readerConnectionType
            )

        is OfflineTransactionFailureReason.OfflineDatabaseError ->
            CardPaymentResult.Failed(
                OfflineCardFailureReason.OfflinePaymentDeclined("OfflineDatabaseError"),
                readerConnectionType
            )

        is OfflineTransactionFailureReason.OfflineDecryptionFailed ->
            CardPaymentResult.Failed(
                OfflineCardFailureReason.OfflinePaymentDeclined("OfflineDecryptionFailed"),
                readerConnectionType
            )


        is AmountBreakdownAmountsError -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "AmountBreakdownAmountsError"),
            readerConnectionType
        )
        is AmountBreakdownCurrencyError -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "AmountBreakdownCurrencyError"),
            readerConnectionType
        )
        is GratuityTooLowError -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "GratuityTooLowError"),
            readerConnectionType
        )
        is GratuityTooHighError -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "GratuityTooHighError"),
            readerConnectionType
        )
        is RejectedByBackend -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "RejectedByBackend"),
            readerConnectionType
        )
        is UncertainPayment -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "UncertainPayment"),
            readerConnectionType
        )
        is PermissionDenied -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "PermissionDenied"),
            readerConnectionType
        )
        is ServerError -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "ServerError"),
            readerConnectionType
        )
        is TooManyRequests -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "TooManyRequests"),
            readerConnectionType
        )
        is ConflictRequest -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "ConflictRequest"),
            readerConnectionType
        )
        is DeclinedByBackend -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "DeclinedByBackend"),
            readerConnectionType
        )
        is MerchantProductCapabilityMissing -> CardPaymentResult.Failed(
            CardFailureReason.TechnicalError(message = "MerchantProductCapabilityMissing"),
            readerConnectionType
        )
    }
