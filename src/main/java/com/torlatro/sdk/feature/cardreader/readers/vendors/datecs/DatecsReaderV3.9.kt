/*
 * Drives a card reader's state machine by computing the next ReaderState from the current one and
 * an Action, without performing side effects itself. The public reduce receives every action and
 * hands it to a private reduce overload matched to that action's type. The overloads shown wake a
 * deep-sleeping reader by moving it to Connecting, and start a disconnect from any state that is
 * not already idle or shutting down. Alongside the reducer, the class holds the reader's active
 * transport as an observable flow and its serial number once known. A helper rejects a Crone
 * response that arrives while the reader reports itself connected.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Both suppressions silence static-analysis size rules, since the reducer keeps one overload per
 * action inside this class.
 */
@Suppress("LargeClass", "TooManyFunctions")
internal class DatecsReaderV3 : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

    /**
     * Nullable and starts as null, so any code reading it must handle the case where no earlier
     * transport has been recorded.
     */
    var previousActiveTransportType: TransportType? = null
    /**
     * Starts at NON_INITIALIZED until a transport is chosen; being a StateFlow, it always holds a
     * value, gives new collectors the latest one, and skips emitting a value equal to the current
     * one.
     */
    override val activeTransportType: MutableStateFlow<TransportType> =
        MutableStateFlow(TransportType.NON_INITIALIZED)
    /**
     * Stays null until a serial number has been read from the reader, so callers must treat null
     * as not yet known.
     */
    override var serialNumber: String? = null

    /**
     * Extends AssertionError rather than Exception, and its message embeds both the state and the
     * command through their string forms, e.g. "Command X is not expected in state Y".
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) : AssertionError(
        "Command $response is not expected in state $current",
    )

    // Dispatches each action to its state transition.
    @Suppress("CyclomaticComplexMethod")
    internal fun reduce(current: ReaderState, action: Action): ReaderState {
        /**
         * Inside each branch, action is smart-cast to the matched subtype, so the call resolves to
         * the more specific private overload rather than back to this function; a branch whose
         * type has no specific overload would resolve here again and recurse without end. Every
         * new Action subtype needs both a branch and an overload.
         */
        return when (action) {
            is Action.Connect -> reduce(current, action)
            is Action.Disconnect -> reduce(current, action)
            is Action.DisconnectTransport -> reduce(current, action)
            is Action.Connected -> reduce(current, action)
            is Action.AwaitingRx -> reduce(current, action)
            is Action.Request -> reduce(current, action)
            is Action.Response -> reduce(current, action)
            is Action.SetEncryption -> reduce(current, action)
            is Action.SetKeyIsInvalid -> reduce(current, action)
            is Action.CommandTimeout -> reduce(current, action)
            is Action.CommandNotSent -> reduce(current, action)
            is Action.ConfigurationStart -> reduce(current, action)
            is Action.ConfigurationBatch -> reduce(current, action)
            is Action.ConfigurationBatchResult -> reduce(current, action)
            is Action.FinishConfigurationCommand -> reduce(current, action)
            is Action.ConfigurationFailed -> reduce(current, action)
            is Action.ConfigurationDone -> reduce(current, action)
            is Action.SetNotConfiguredState -> reduce(current, action)
            is Action.UpdateDescriptorsBatch -> reduce(current, action)
            is Action.UpdateDescriptorsDone -> reduce(current, action)
            is Action.UpdateDescriptorsFailed -> reduce(current, action)
            is Action.StartTransaction -> reduce(current, action)
            is Action.TransactionApproved -> reduce(current, action)
            is Action.DescriptorFetcherBatch -> reduce(current, action)
            is Action.DescriptorFetcherFailed -> reduce(current, action)
            is Action.SetHasDescriptors -> reduce(current, action)
            is Action.RequestGratuity -> reduce(current, action)
            is Action.CancelGratuity -> reduce(current, action)
            is Action.FailGratuity -> reduce(current, action)
            is Action.SetGratuityValue -> reduce(current, action)
            is Action.ShowGratuityErrorMessage -> reduce(current, action)
            is Action.ShowTippingAmountError -> reduce(current, action)
            is Action.CloseTippingAmountError -> reduce(current, action)
            is Action.FailInstallment -> reduce(current, action)
            is Action.WaitForInstallment -> reduce(current, action)
            is Action.SelectInstallment -> reduce(current, action)
            is Action.SetFinalAmount -> reduce(current, action)
            is Action.InitTransaction -> reduce(current, action)
            is Action.RequestAuth -> reduce(current, action)
            is Action.RequestValidation -> reduce(current, action)
            is Action.InitTransactionFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
            is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFailed -> reduce(current, action)
            is Action.WakeUp -> reduce(current, action)
            is Action.SendWakeupChain -> reduce(current, action)
            is Action.TransactionAuthorizerBatch -> reduce(current, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
            is Action.GetCardStatus -> reduce(current, action)
            is Action.ShowRemoveCardMessage -> reduce(current, action)
            is Action.SetTransactionValidated -> reduce(current, action)
            is Action.TransactionValidationRestart -> reduce(current, action)
            is Action.SetValidationFailed -> reduce(current, action)
            is Action.RemoveCard -> reduce(current, action)
            is Action.TransactionRequireSignature -> reduce(current, action)
            is Action.TransactionSignatureCollected -> reduce(current, action)
            is Action.TransactionSignatureFailed -> reduce(current, action)
            is Action.ShowApprovedMessage -> reduce(current, action)
            is Action.SetApprovedMessageShown -> reduce(current, action)
            is Action.ShowPaymentCanceledMessage -> reduce(current, action)
            is Action.ShowThankYouMessage -> reduce(current, action)
            is Action.CompleteTransaction -> reduce(current, action)
            is Action.CancelTransaction -> reduce(current, action)
            is Action.SetReady -> reduce(current, action)
            is Action.SetWaitingForAmount -> reduce(current, action)
            is Action.StopTransaction -> reduce(current, action)
            is Action.CheckSleep -> reduce(current, action)
            is Action.SetUpdating -> reduce(current, action)
            is Action.UpdateSetInProgress -> reduce(current, action)
            is Action.UpdateRunCommand -> reduce(current, action)
            is Action.UpdateSetFailed -> reduce(current, action)
            is Action.UpdateSetBatch -> reduce(current, action)
            is Action.UpdateSetRebooting -> reduce(current, action)
            is Action.UpdateRestart -> reduce(current, action)
            is Action.UpdateReconnect -> reduce(current, action)
            is Action.UpdateRebootTimeout -> reduce(current, action)
            is Action.UpdateTransaction -> reduce(current, action)
            is Action.TransactionAuthorizerFinishOfflineAuth -> reduce(current, action)
            is Action.TransactionAuthorizerParseOfflineOnlineAuth -> reduce(current, action)
        }
    }

    /**
     * Handles CheckSleep, which needs no data from the action itself, only the current state.
     */
    private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState {
        // Only DeepSleep changes: for example, DeepSleep becomes Connecting, so the reader goes
        // through connection again.
        return if (current is DatecsReader.State.DeepSleep) {
            DatecsReader.State.Connecting
        } else {
            // Any other state, such as one mid-transaction, is returned as the same instance,
            // making CheckSleep a no-op outside deep sleep.
            current
        }
    }

    /**
     * Turns a Disconnect request into a Disconnecting state that keeps the caller's reason.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState {
        // Initial, Disconnecting and Disconnected are returned unchanged, so a repeated Disconnect
        // never replaces the reason of a disconnect already under way and never restarts it from
        // an idle reader.
        if (current is ReaderState.Initial || current is ReaderState.Disconnecting || current is ReaderState.Disconnected) return current

        // Reached from any other state, connected or not, so a Disconnect during connecting or a
        // transaction also moves straight to Disconnecting.
        return DatecsReader.State.Disconnecting(disconnect.reason)
    }

    /**
     * Uses apply so the receiver state itself is returned when nothing is thrown, letting the call
     * sit inside an expression or chain.
     */
    private fun ReaderState.throwIfConnected(response: CroneCommand) = apply {
        // Throws only when isConnected() is true for this state; when it is false, the state
        // passes through untouched.
        if (isConnected()) throw UnexpectedResponseForState(this, response)
    }
}
