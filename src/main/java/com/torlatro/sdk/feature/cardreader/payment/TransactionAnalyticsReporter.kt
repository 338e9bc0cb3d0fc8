/*
 * Declares the analytics sink for card-reader transactions. Callers report state transitions as
 * old and new pairs, or as discrete Events such as abort and recovery outcomes, tipping progress
 * and offline fallback. The companion object is itself a function of Analytics, user config state
 * and an EventsLoop, delegated to the TransactionAnalyticsReporterImpl constructor, so
 * TransactionAnalyticsReporter(analytics, config, loop) builds an instance.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

internal interface TransactionAnalyticsReporter {

    fun report(old: Transaction.State, new: Transaction.State)
    fun report(event: Event)

    /**
     * Event is sealed, so a when over Event inside an implementation can be exhaustive without an
     * else branch.
     */
    sealed class Event {
        class AbortTransactionResult(
            val clientSessionId: String,
            val result: Boolean
        ) : Event()

        class RecoverTransactionResult(
            val transactionUuid: String,
            val isSuccess: Boolean,
            val transactionStatus: String?
        ) : Event()

        class FcCompletedDetachedFromReader(
            val info: PurchaseInfo
        ) : Event()

        class TippingInProgressEvent(
            val tippingEvent: TippingEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo,
        ) : Event()

        class TippingCompletedTrackEvent(
            val gratuityStatus: GratuityManager.GratuityStatus,
            val tippingCompletedEvent: TippingCompletedEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo,
        ) : Event()

        class OfflineFallbackTriggered(
            val reason: String,
            val purchaseInfo: PurchaseInfo,
        ) : Event()
    }

    /**
     * The invocation arguments go to TransactionAnalyticsReporterImpl in the same order:
     * Analytics, then State, then EventsLoop.
     */
    companion object : (
        Analytics,
        State<UserConfig?>,
        EventsLoop,
    ) -> TransactionAnalyticsReporter by ::TransactionAnalyticsReporterImpl
}

/**
 * Every constant here is the literal text that gets recorded. Renaming a Kotlin constant changes
 * nothing recorded; changing its string value does.
 */
private const val DOMAIN = "Payments"
/**
 * SUBDOMAIN and PAGE_CARD both hold "Card" but are kept as separate constants for their separate
 * roles.
 */
private const val SUBDOMAIN = "Card"
private const val PAGE_CARD = "Card"
private const val PAGE_GRATUITY = "Gratuity"
private const val PAGE_BACKGROUND = "Background"
private const val PAGE_READER = "Reader"

// Tipping SubDomain
private const val SUBDOMAIN_READER_GRATUITY = "ReaderGratuity"
private const val KEY_SELECTED_TIPPING_OPTION = "selectedTippingOption"
private const val ACTION_VIEWED_REQUEST_GRATUITY = "ViewedRequestGratuity"
private const val TIPPING_SELECTION_CUSTOM_TIP = "custom_tip"
private const val TIPPING_SELECTION_NO_TIP = "no_tip"
private const val ACTION_TIPPING_SELECTED_ADD_TIP = "SelectedAddTip"

// Reader Value Key
private const val KEY_ERROR = "error"
private const val KEY_TIPPING_PRESET = "tippingPreset"
private const val KEY_TIPPING_TYPE = "tippingType"
private const val KEY_TIPPING_STYLE = "tippingStyle"
private const val KEY_TIPPING_OPTION_NUMBER = "tippingOptionNumber"
private const val KEY_TIPPING_SCREEN = "tippingScreen"
private const val KEY_TIPPING_METHOD = "tippingMethod"
/**
 * The recorded key is "entryMode", not the constant's name.
 */
private const val KEY_PAYMENT_METHOD = "entryMode"
/**
 * Same key text as KEY_TIPPING_AMOUNT, so both record under "tippingAmount".
 */
private const val KEY_TIPPING_GRATUITY_AMOUNT = "tippingAmount"
private const val KEY_TIPPING_COMPLETED_STATUS = "tippingStatus"
private const val KEY_TIPPING_ERROR = "tippingError"
private const val ACTION_TIPPING_UNKNOWN = "Unknown"
/**
 * KEY_ERROR, KEY_GRATUITY_ERROR and KEY_UPDATE_ERROR all record the key "error", so the key alone
 * does not tell them apart.
 */
private const val KEY_GRATUITY_ERROR = "error"
private const val ACTION_VIEWED_GRATUITY_ERROR = "ViewedRequestGratuityError"

// Action
private const val ACTION_VIEWED_CONNECT_READER = "ViewedConnectReader"
private const val ACTION_VIEWED_CONNECTING_TO_READER = "ViewedConnectingToReader"
private const val ACTION_VIEWED_POWER_ON_READER = "ViewedPowerOnReader"
private const val ACTION_VIEWED_UPDATE_FAILED = "ViewedReaderUpdateFailed"
private const val ACTION_VIEWED_READER_UPDATING = "ViewedReaderUpdating"
private const val ACTION_VIEWED_READER_REBOOTING = "ViewedReaderRebooting"
private const val KEY_UPDATE_ERROR = "error"
private const val ACTION_VIEWED_BLUETOOTH_DISABLED = "ViewedBluetoothDisabled"
private const val ACTION_VIEWED_PAYMENT_STARTING = "ViewedPaymentStarting"
/**
 * The recorded action is "ViewedInitializingTransaction", not the constant's name.
 */
private const val ACTION_VIEWED_INITIALIZING_PAYMENT = "ViewedInitializingTransaction"
private const val ACTION_VIEWED_PRESENT_CARD = "ViewedPresentCard"
private const val ACTION_VIEWED_SIGNATURE = "ViewedSignature"
private const val ACTION_CANCELLED_SIGNATURE = "CancelledSignature"
private const val ACTION_CLICKED_CONFIRM_SIGNATURE = "ClickedConfirmSignature"
private const val ACTION_STARTED_UPLOADING_SIGNATURE = "StartedUploadingSignature"
private const val ACTION_VIEWED_REMOVE_CARD = "ViewedRemoveCard"
private const val ACTION_REMOVED_CARD = "RemovedCard"
private const val ACTION_STARTED_WAKING_UP_READER = "StartedWakingUpReader"
private const val ACTION_PRESENTED_CARD = "PresentedCard"
private const val ACTION_CLICKED_PIN_DIGIT = "ClickedPinDigit"
private const val ACTION_CLICKED_PIN_CLEAR = "ClickedPinClear"
private const val ACTION_PIN_BYPASSED_PIN = "BypassedPin"
private const val ACTION_CLICKED_PIN_CONFIRM = "ClickedPinConfirm"
private const val ACTION_VIEWED_PIN_ENTRY = "ViewedPinEntry"
private const val ACTION_COMPLETED_AUTHORIZING = "CompletedAuthorizing"
private const val ACTION_FINALIZED_PAYMENT = "FinalizedPayment"
private const val ACTION_TRANSACTION_ABORT_RESULT = "TransactionAbortResult"
private const val ACTION_TRANSACTION_RECOVERY_RESULT = "TransactionRecoveryResult"
private const val ACTION_ABORTED_PAYMENT = "AbortedPayment"
private const val ACTION_CANCELLED_BY_USER = "CancelledByUser"
private const val ACTION_VIEWED_AUTHORIZING = "ViewedAuthorzing"
private const val ACTION_FC_COMPLETED_DETACHED_FROM_READER = "FcCompletedDetachedFromReader"
private const val ACTION_AMOUNT_BELOW_MINIMUM = "AmountBelowMinimum"
private const val ACTION_AMOUNT_ABOVE_MAXIMUM = "AmountAboveMaximum"
private const val ACTION_CLICKED_INSTALLMENTS = "ClickedInstallments"
private const val ACTION_VIEWED_INSTALLMENTS = "ViewedInstallments"
private const val ACTION_SELECTED_INAPP_TIPPING = "SelectedInAppTipping"

// Keys
private const val KEY_READER_IDENTIFIER = "readerType"
private const val KEY_READER_SERIAL_NUMBER = "serialNumber"
private const val KEY_READER_CONNECTION_TYPE = "readerConnectionType"
private const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
/**
 * The recorded key carries the "V2" suffix; dropping it would record under a different key.
 */
private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_FAILURE_REASON = "reason"
private const val KEY_PAYMENT_AMOUNT = "amount"
private const val KEY_PAYMENT_TOTAL_AMOUNT = "totalAmount"
/**
 * Three distinct identifier keys: this one is "paymentSessionId", the next is "paymentUuid", and
 * KEY_CLIENT_SESSION_ID is "sessionId".
 */
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_PAYMENT_REMOTE_ID = "paymentUuid"
private const val KEY_PAYMENT_REFERENCE = "reference"
private const val KEY_CLIENT_SESSION_ID = "sessionId"
private const val ACTION_OFFLINE_FALLBACK_TRIGGERED = "OfflineFallbackTriggered"
private const val KEY_CVM = "cvm"
private const val KEY_CAN_BYPASS = "canBypass"
private const val ACTION_TIPPING_CLEARED_CUSTOM_TIP = "ClearedCustomTip"
private const val ACTION_TIPPING_CHANGED_CUSTOM_TIP_STYLE = "ChangedCustomTipStyle"
private const val ACTION_TIPPING_CLICKED_GO_BACK = "ClickedGoBack"
private const val ACTION_TIPPING_PAY_WITH_ERROR = "PayWithError"
private const val ACTION_TIPPING_TIPPING_AMOUNT_ERROR = "TippingAmountError"
private const val ACTION_TIPPING_COMPLETED = "CompletedGratuitySelection"
private const val KEY_RECOVERY_STATUS = "recoveryStatus"
private const val KEY_POST_ONLINE_AUTH_ERROR = "postOnlineAuthError"
private const val KEY_TRANSACTION_STATUS = "transactionStatus"
private const val KEY_ABORT_STATUS = "abortStatus"
/**
 * Same key text as KEY_TIPPING_GRATUITY_AMOUNT.
 */
private const val KEY_TIPPING_AMOUNT = "tippingAmount"
private const val KEY_INSTALLMENTS_ACCOUNT_TYPE = "type"
private const val KEY_INSTALLMENTS = "installments"

// Enum descriptions (for analytics)
private const val ENTRY_MODE_EMV = "EMV"
private const val ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE"
private const val ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV"
private const val CARD_TYPE_DEBIT = "debit"
private const val CARD_TYPE_CREDIT = "credit"
private const val CARD_TYPE_ANY = "any"

private const val ACTION_TIPPING_SELECTED_CUSTOM_TIP = "SelectedCustomTip"

// Offline Fallback
private const val SUBDOMAIN_OFFLINE_FALLBACK = "OfflineFallback"
private const val PAGE_OFFLINE_FALLBACK = "OfflineFallback"

/**
 * Index i holds "preset_(i+1)", so index 0 gives "preset_1" and index 5 gives "preset_6". There
 * are only six entries, so index 6 or above throws ArrayIndexOutOfBoundsException. Being an Array,
 * its elements can be reassigned by code in this module.
 */
internal val KEYS_TIPPING_PERCENT_PRESET = arrayOf("preset_1", "preset_2", "preset_3", "preset_4", "preset_5", "preset_6")

/**
 * Records only the kind of update error. BackendError is matched by type, so any data it holds is
 * not recorded. There is no else branch, so a new UpdateReaderError subtype stops compiling until
 * it is added here.
 */
internal fun UpdateReaderError.toDescription(): String = when (this) {
    UpdateReaderError.EmptyDescriptor -> "EmptyDescriptor"
    UpdateReaderError.EmptyResponse -> "EmptyResponse"
    is UpdateReaderError.BackendError -> "BackendError"
    UpdateReaderError.EmptyContext -> "EmptyContext"
    UpdateReaderError.EmptyPayload -> "EmptyPayload"
    UpdateReaderError.EmptyCommands -> "EmptyCommands"
    UpdateReaderError.UnsupportedConversation -> "UnsupportedConversation"
    UpdateReaderError.NetworkError -> "NetworkError"
    UpdateReaderError.AuthRequired -> "AuthRequired"
}

/**
 * Chip is recorded as "EMV" and Contactless as "CONTACTLESS_EMV", so these strings are not the
 * enum names.
 */
internal fun CardEntryMode.toEntryDescription() = when (this) {
    CardEntryMode.Chip -> ENTRY_MODE_EMV
    CardEntryMode.Magstripe -> ENTRY_MODE_MAGSTRIPE
    CardEntryMode.Contactless -> ENTRY_MODE_CONTACTLESS
}

/**
 * Both branches match by type, so only "TooLow" or "TooHigh" is recorded and any data either case
 * holds is dropped.
 */
internal fun GratuityValueError.toErrorDescription() = when (this) {
    is GratuityValueError.TooLow -> "TooLow"
    is GratuityValueError.TooHigh -> "TooHigh"
}

/**
 * Exhaustive without else, so the Offline cases must be subtypes of TransactionFailureReason, and
 * any new subtype breaks compilation here. Most strings equal the class name, but
 * InstallmentsTimeout is sent as "InstalmentsTimeout" and OfflineDeviceNotSupport as
 * "DeviceNotSupportOffline". This mapping therefore cannot be replaced by the class's simpleName
 * without changing recorded values.
 */
fun TransactionFailureReason.toReasonDescription(): String = when (this) {
    is TransactionFailureReason.InvalidArguments -> "InvalidArguments"
    is TransactionFailureReason.ReaderDisconnected -> "ReaderDisconnected"
    is TransactionFailureReason.CantFetchDescriptors -> "CantFetchDescriptors"
    is TransactionFailureReason.EmptyCardEvent -> "EmptyCardEvent"
    is TransactionFailureReason.NoCaptureGratuityCommand -> "NoCaptureGratuityCommand"
    is TransactionFailureReason.NoInitGratuityV3Command -> "NoInitGratuityV3Command"
    is TransactionFailureReason.GratuityTimeout -> "GratuityTimeout"
    is TransactionFailureReason.GratuityCanceledByReader -> "GratuityCanceledByReader"
    is TransactionFailureReason.NoInitTransactionCommand -> "NoInitTransactionCommand"
    is TransactionFailureReason.InitializationFailed -> "InitializationFailed"
    is TransactionFailureReason.PinEntranceCanceled -> "PinEntranceCanceled"
    is TransactionFailureReason.EmptyResponse -> "EmptyResponse"
    is TransactionFailureReason.BackendError -> "BackendError"
    is TransactionFailureReason.CanceledByBackend -> "CanceledByBackend"
    is TransactionFailureReason.EmptyContext -> "EmptyContext"
    is TransactionFailureReason.EmptyPayload -> "EmptyPayload"
    is TransactionFailureReason.UnsupportedConversation -> "UnsupportedConversation"
    is TransactionFailureReason.NetworkError -> "NetworkError"
    is TransactionFailureReason.CanceledByUser -> "CanceledByUser"
    is TransactionFailureReason.CanceledByReader -> "CanceledByReader"
    is TransactionFailureReason.SignatureTimeout -> "SignatureTimeout"
    is TransactionFailureReason.SignatureCanceled -> "SignatureCanceled"
    is TransactionFailureReason.AboveMaximum -> "AboveMaximum"
    is TransactionFailureReason.BelowMinimum -> "BelowMinimum"
    is TransactionFailureReason.RequireBankVerification -> "RequireBankVerification"
    is TransactionFailureReason.EmptyConfiguration -> "EmptyConfiguration"
    is TransactionFailureReason.EmptyMinimumAmount -> "EmptyMinimumAmount"
    is TransactionFailureReason.PaymentMethodNotSupported -> "PaymentMethodNotSupported"
    is TransactionFailureReason.CurrencyNotSupported -> "CurrencyNotSupported"
    is TransactionFailureReason.MerchantProductCapabilityMissing -> "MerchantProductCapabilityMissing"
    is TransactionFailureReason.InvalidSwipeData -> "InvalidSwipeData"
    is TransactionFailureReason.AuthRequired -> "AuthRequired"
    is TransactionFailureReason.GratuityError -> "GratuityError"
    is TransactionFailureReason.InstallmentsTimeout -> "InstalmentsTimeout"
    is TransactionFailureReason.NetworkTimeout -> "NetworkTimeout"
    is OfflineTransactionFailureReason.OfflineFeatureNotEnabled -> "OfflineFeatureNotEnabled"
    is OfflineTransactionFailureReason.OfflineFeatureNotAvailable -> "OfflineFeatureNotAvailable"
    is OfflineTransactionFailureReason.OfflineMaxTimeExceeded -> "OfflineMaxTimeExceeded"
    is OfflineTransactionFailureReason.OfflineStorageLimitReached -> "OfflineStorageLimitReached"
    is OfflineTransactionFailureReason.OfflineAmountLimitReached -> "OfflineAmountLimitReached"
    is OfflineTransactionFailureReason.OfflineAmountTooHigh -> "OfflineAmountTooHigh"
    is OfflineTransactionFailureReason.OfflineAmountTooLow -> "OfflineAmountTooLow"
    is OfflineTransactionFailureReason.OfflineReaderNotSupport -> "OfflineReaderNotSupport"
    is OfflineTransactionFailureReason.OfflineDeviceNotSupport -> "DeviceNotSupportOffline"
    is OfflineTransactionFailureReason.OfflineReaderSoftwareOutOfDate -> "OfflineReaderSoftwareOutOfDate"
    is OfflineTransactionFailureReason.OfflineTechnicalError -> "OfflineTechnicalError"
    is OfflineTransactionFailureReason.Unknown -> "Unknown"
    is OfflineTransactionFailureReason.OfflineReaderResponseInvalid -> "OfflineReaderResponseInvalid"
    is OfflineTransactionFailureReason.OfflineCemCheckFailed -> "OfflineCemCheckFailed"
    is OfflineTransactionFailureReason.OfflineTvrCheckFailed -> "OfflineTvrCheckFailed"
    is OfflineTransactionFailureReason.OfflineTsiCheckFailed -> "OfflineTsiCheckFailed"
    is OfflineTransactionFailureReason.OfflineAedCheckFailed -> "OfflineAedCheckFailed"
    is OfflineTransactionFailureReason.OfflineAidCheckFailed -> "OfflineAidCheckFailed"
    is OfflineTransactionFailureReason.OfflineCanceledByReader -> "OfflineCanceledByReader"
    is OfflineTransactionFailureReason.OfflinePaymentDuplicated -> "OfflinePaymentDuplicated"
    is OfflineTransactionFailureReason.OfflineStoreInvalidData -> "OfflineStoreInvalidData"
    is OfflineTransactionFailureReason.OfflineEncryptionFailed -> "OfflineEncryptionFailed"
    is OfflineTransactionFailureReason.OfflineDatabaseError -> "OfflineDatabaseError"
    is OfflineTransactionFailureReason.OfflineDecryptionFailed -> "OfflineDecryptionFailed"
    is TransactionFailureReason.AmountBreakdownAmountsError -> "AmountBreakdownAmountsError"
    is TransactionFailureReason.AmountBreakdownCurrencyError -> "AmountBreakdownCurrencyError"
    is TransactionFailureReason.GratuityTooLowError -> "GratuityTooLowError"
    is TransactionFailureReason.GratuityTooHighError -> "GratuityTooHighError"
    is TransactionFailureReason.RejectedByBackend -> "RejectedByBackend"
    is TransactionFailureReason.UncertainPayment -> "UncertainPayment"
    is TransactionFailureReason.PermissionDenied -> "PermissionDenied"
    is TransactionFailureReason.ServerError -> "ServerError"
    is TransactionFailureReason.TooManyRequests -> "TooManyRequests"
    is TransactionFailureReason.ConflictRequest -> "ConflictRequest"
    is TransactionFailureReason.DeclinedByBackend -> "DeclinedByBackend"
}

/**
 * Card types are recorded in lower case, unlike the upper-case entry mode strings.
 */
internal fun CardType.toDescription() = when (this) {
    CardType.Debit -> CARD_TYPE_DEBIT
    CardType.Credit -> CARD_TYPE_CREDIT
    CardType.Any -> CARD_TYPE_ANY
}
