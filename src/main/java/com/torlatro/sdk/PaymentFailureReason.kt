package com.torlatro.sdk

/**
 * Business-specific sealed class representing precise reasons for payment failures.
 *
 * This structure uses nested sealed classes to provide type-safe failure categorization.
 * The domain-specific error categories enable exhaustive when statements.
 */
sealed class PaymentFailureReason {

    /**
     * Payment technical errors (SDK, network, hardware).
     */
    sealed class TechnicalError : PaymentFailureReason() {

        /**
         * Network connectivity issues preventing payment processing.
         */
        object NetworkError : TechnicalError()

        /**
         * Network request timeout during payment processing.
         */
        object NetworkTimeout : TechnicalError()

        /**
         * Bluetooth is disabled on the device but required to communicate with the card reader.
         */
        object BluetoothDisabled : TechnicalError()

        /**
         * Identified reader is not connected.
         */
        object ReaderDisconnected : TechnicalError()

        /**
         * A singleton with no payload, so it carries no description of the failure, unlike
         * ReaderConfigurationError.
         */
        object ReaderError : TechnicalError()

        /**
         * Swiped card data cannot be read or processed.
         */
        object InvalidSwipeData : TechnicalError()

        /**
         * Insufficient permissions to perform the requested operation.
         */
        data class PermissionDenied(val traceId: String? = null) : TechnicalError()

        /**
         * Indicates a request has failed due to rate limit.
         */
        data class TooManyRequests(val traceId: String? = null) : TechnicalError()

        /**
         * Indicates a request has failed due to a conflict.
         */
        data class ConflictRequest(val traceId: String? = null) : TechnicalError()

        /**
         * Generic technical error with optional details.
         */
        data class GenericTechnicalError(val details: String? = null) : TechnicalError()

        /**
         * Unknown technical error described by a message.
         */
        data class Unknown(val message: String) : TechnicalError()

        /**
         * Unlike the other payload types in TechnicalError, the error text is required and
         * non-null. As a data class, two instances are equal only when their error strings match.
         */
        data class ReaderConfigurationError(val error: String) : TechnicalError()
    }

    /**
     * Payment was cancelled before completion.
     */
    sealed class Cancellation : PaymentFailureReason() {

        /**
         * Payment was cancelled by merchant.
         */
        object CancelledByUser : Cancellation()

        /**
         * Payment was cancelled by customer.
         */
        object CancelledByCustomer : Cancellation()

        /**
         * Payment was cancelled by the backend.
         */
        data class CancelledByBackend(val errorCode: String? = null) : Cancellation()

        /**
         * Payment processing timed out at a specific stage.
         */
        data class Timeout(val stage: TimeoutStage) : Cancellation()
    }

    /**
     * Pre-requisites required before authorizing payment.
     */
    sealed class PrerequisiteRequired : PaymentFailureReason() {

        /**
         * Authentication is required before proceeding with payment.
         */
        object AuthRequired : PrerequisiteRequired()

        /**
         * Bank verification is required before proceeding with payment.
         */
        object BankVerificationRequired : PrerequisiteRequired()
    }

    /**
     * Payment authorization failures.
     */
    sealed class AuthorizationFailure : PaymentFailureReason() {

        /**
         * Payment was declined during authorization.
         */
        data class TransactionDeclined(
            val errorCode: String? = null
        ) : AuthorizationFailure()

        /**
         * Payment was rejected by the payment gateway.
         */
        data class TransactionRejected(
            val errorCode: String? = null,
            val traceId: String? = null,
        ) : AuthorizationFailure()

        /**
         * An unexpected error occurred on the server.
         */
        data class ServerError(
            val errorCode: String? = null,
            val traceId: String? = null
        ) : AuthorizationFailure()

        /**
         * Payment was declined by an offline authorization check.
         */
        data class OfflineAuthorizationDeclined(
            val checkType: OfflineAuthCheckType,
            val details: String? = null
        ) : AuthorizationFailure()
    }

    /**
     * Payment validation errors.
     */
    sealed class ValidationError : PaymentFailureReason() {

        /**
         * The reason has no default and must always be given. As a data class, two instances are
         * equal only when their reasons are equal.
         */
        data class InvalidAmount(val reason: InvalidAmountReason) : ValidationError()

        /**
         * Singletons like this one carry no detail, so a caller can match them with == as well as
         * with is.
         */
        object InvalidArguments : ValidationError()

        object PaymentMethodNotSupported : ValidationError()

        object CurrencyNotSupported : ValidationError()

        object MerchantProductCapabilityMissing : ValidationError()

        /**
         * Classed as a validation error rather than a technical one, so a when branch on
         * TechnicalError does not catch it. The reason has no default and must always be given.
         */
        data class OfflineSystemError(val reason: OfflineSystemErrorReason) : ValidationError()
    }
}
