/*
 * Drives the state machine of a Datecs card reader. Each private reduce overload takes the current
 * ReaderState and one action (a transport disconnect, a connection, awaiting data, or a command
 * request) and returns the next state. Online-auth responses are folded into the batch
 * authorization states by matching sequence numbers, and leave the waiting state once a response
 * answers the outstanding command. On disconnect, in-flight transactions are marked as aborting.
 * Approved PayPal transactions get an error recorded on their payload and move to a detached
 * completion state instead of Disconnected. Command requests pass through doSendIfInState, so
 * pairing and batch commands reach the transport only in the order the states allow.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.PostOnlineAuthError
import com.torlatro.sdk.feature.cardreader.payment.isPayPalTransaction
import com.torlatro.sdk.feature.cardreader.payment.setPostOnlineAuthError
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.getReaders
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The reduce overloads take the current ReaderState and one Action and return the next
 * ReaderState. Only the disconnect and request overloads do anything beyond returning a value: the
 * first tags payloads with errors and the second sends commands. loop defaults to the shared
 * readers event loop from EventsLoop.getReaders().
 */
public class DatecsReaderV3(
    dispatcher: CoroutineDispatcher,
    override val id: String,
    override val model: String,
    override val color: ReaderColor,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    private val initialTransport: ReaderTransportRepository,
    private val loop: EventsLoop = EventsLoop.getReaders(),
    state1: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

    /**
     * Tagged with the reader category and this reader's id, so lines such as the dropped-command
     * message in doSendIfInState can be traced to one device.
     */
    private val logger = Log.with(Tag.READER, id)

    // Approved PayPal transactions complete detached from the reader instead of failing on disconnect.
    private fun reduce(
        current: ReaderState,
        transport: Action.DisconnectTransport
    ): ReaderState =
        when (current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting

            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep

            is DatecsReader.State.TransactionValidating ->
                DatecsReader.State.TransactionValidating(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    response = current.response,
                    aborting = true,
                    cachedOrderApiData = current.cachedOrderApiData
                )

            is DatecsReader.State.TransactionValidated ->
                DatecsReader.State.TransactionValidated(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                    aborting = true
                )

            is DatecsReader.State.TransactionAuthFastContactlessRequestSent ->
                if (current.transaction.isPayPalTransaction()) {
                    // Only the PayPal path keeps the fast contactless request alive, copying it
                    // with aborting set and isTxStopped preserved. A non-PayPal transaction in
                    // this state ends as Disconnected with the transport's reason.
                    DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        aborting = true,
                        isTxStopped = current.isTxStopped
                    )
                } else DatecsReader.State.Disconnected(transport.reason)

            is DatecsReader.State.TransactionAuthBatchWaiting ->
                if (current.approvedPayload != null) {
                    // An approval already received while waiting on the batch is kept as
                    // approvedPayload in TransactionAuthFcFinishTxFailed, whatever the transaction
                    // type. Another disconnect from that state then detaches it for PayPal or
                    // disconnects it otherwise.
                    DatecsReader.State.TransactionAuthFcFinishTxFailed(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        approvedPayload = current.approvedPayload
                    )
                } else {
                    // With no approval yet there is nothing to carry over, so the waiting batch
                    // ends in Disconnected.
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold ->
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    approvedPayload = current.approvedPayload
                )

            is DatecsReader.State.SignatureCollected ->
                DatecsReader.State.SignatureCollected(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    merchantInfo = current.merchantInfo,
                    payload = current.payload,
                    signature = current.signature,
                    aborting = true
                )

            is DatecsReader.State.TransactionApproved ->
                if (current.transaction.isPayPalTransaction()) {
                    // The error is set on the payload before that payload is placed into the
                    // detached state. Whatever reads TransactionCompletedDetachedFromReader
                    // therefore gets an approval marked as having lost the reader.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    // The detached state keeps transaction, config and the tagged payload. A
                    // further disconnect returns it unchanged through the
                    // TransactionCompletedDetachedFromReader branch, so the error is recorded only
                    // once.
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    // Non-PayPal approvals in this and the following post-approval states are not
                    // preserved. They end as Disconnected, carrying the transport's reason.
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionAuthFcFinishTxFailed ->
                if (current.transaction.isPayPalTransaction()) {
                    // Here the finish-transaction step is the one that failed, so FINISH_TX_ERROR
                    // is recorded instead of READER_DISCONNECTED. This state's approval is held in
                    // approvedPayload, which becomes the detached payload.
                    current.approvedPayload.setPostOnlineAuthError(PostOnlineAuthError.FINISH_TX_ERROR)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.approvedPayload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed ->
                if (current.transaction.isPayPalTransaction()) {
                    // Same detach as the finish-failure case, but tagged DISPLAY_SCREEN_ERROR,
                    // marking that showing the approved message had already failed.
                    current.approvedPayload.setPostOnlineAuthError(PostOnlineAuthError.DISPLAY_SCREEN_ERROR)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.approvedPayload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.DisplayApprovedMessage ->
                if (current.transaction.isPayPalTransaction()) {
                    // DisplayApprovedMessage and the following display and card-removal states, up
                    // to CardIsRemoved, all share this branch shape: PayPal gets
                    // READER_DISCONNECTED and detaches, everything else disconnects.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShowingApprovedMessage ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ApprovedMessageShown ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShowingRemoveCardApprovedWithTip ->
                if (current.transaction.isPayPalTransaction()) {
                    // The tip variants of the remove-card screen are handled exactly like the
                    // plain ones; their payload is tagged the same way.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShownRemoveCardApprovedWithTip ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShowingRemoveCardMessage ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.RemoveCardMessageShown ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.CardIsRemoved ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    // CardIsRemoved is the last post-approval state handled here. After it, a
                    // detached state maps to itself and any state not listed falls to
                    // Disconnected.
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionCompletedDetachedFromReader -> current

            else -> DatecsReader.State.Disconnected(transport.reason)
        }

    /**
     * While in standby, every response is appended to events whatever its sequence, and the
     * command argument is not consulted. The state stays TransactionAuthBatchStandby, with
     * commands, results and payloads carried over unchanged.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        info = current.info,
        stats = current.stats,
        configuration = current.configuration,
        transaction = current.transaction,
        transactionConfig = current.transactionConfig,
        commands = current.commands,
        results = current.results,
        events = current.events + response,
        approvedPayload = current.approvedPayload,
        cachedOrderApiData = current.cachedOrderApiData
    )

    /**
     * Matches a response to the outstanding command by sequence. For example, command sequence 5
     * with response sequence 5 moves to TransactionAuthBatch and appends response.rawData() to
     * results. Response sequence 6 instead keeps Waiting and appends the response itself to
     * events. A null command gives null on the left, which matches only a null response sequence.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = if (command?.sequence == response.sequence) {
        // Leaving Waiting drops the awaited command field, while approvedPayload, declinedPayload,
        // events and cachedOrderApiData carry over unchanged.
        DatecsReader.State.TransactionAuthBatch(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results + response.rawData(),
            events = current.events,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
            cachedOrderApiData = current.cachedOrderApiData
        )
    } else {
        // The unmatched response is stored as an event rather than a result. current.command, not
        // the command argument, stays as the awaited command, so later responses are still
        // compared against the same sequence.
        DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response,
            command = current.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
            cachedOrderApiData = current.cachedOrderApiData
        )
    }

    /**
     * Connecting, Sleeping, AwaitingAwake and UpdateReconnecting all become Unauthorized, the only
     * state in which StartPairing is sent by the request reducer. Every other state is returned
     * unchanged, so a repeated Connected does nothing.
     */
    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState =
        when (current) {
            // Connecting is matched by equality as a single object, while the other states here
            // are matched by type.
            DatecsReader.State.Connecting,
            is DatecsReader.State.Sleeping,
            is DatecsReader.State.AwaitingAwake ->
                DatecsReader.State.Unauthorized

            else -> when (current) {
                is DatecsReader.State.UpdateReconnecting ->
                    DatecsReader.State.Unauthorized

                else -> current
            }
        }

    /**
     * WakingUp and Rebooting ignore this action. Connecting becomes Sleeping holding rx.cnData.
     * Any other state becomes FallingInSleep, which the disconnect reducer later turns into
     * DeepSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState =
        when (current) {
            is ReaderState.WakingUp,
            is UpdateReaderStates.Rebooting ->
                current

            is DatecsReader.State.Connecting ->
                DatecsReader.State.Sleeping(cnData = rx.cnData)

            else -> DatecsReader.State.FallingInSleep
        }

    // Sends the command only while the reader is in state T, otherwise drops it.
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(
        current: ReaderState,
        command: ReaderCommand
    ) = if (current is T) {
        // doSend is not wrapped here, so an IOException it throws propagates out through the
        // calling reduce.
        doSend(command)
    } else {
        // A dropped command is only logged at debug level. No error reaches the caller and the
        // state is not changed.
        logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
    }

    /**
     * Never changes state: it returns current as is, and its only effect is sending the command
     * when the current state allows it. Pairing commands are accepted in a fixed order matching
     * Unauthorized, PairingStarted, ConfirmShared, NonceShared and CheckValueConfirmed. Sending
     * ShareNonce while still in PairingStarted, for example, is dropped.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        // Used as a statement, so a command type with no branch here is neither sent nor logged.
        // DebugCommand is the only one sent in any state. GetInfo is sent only while the state is
        // ReaderState.Unknown, and each batch command only in its matching batch state.
        when (request.command) {
            is DatecsReaderCommand.StartPairing ->
                doSendIfInState<DatecsReader.State.Unauthorized>(current, request.command)

            is DatecsReaderCommand.ShareConfirm ->
                doSendIfInState<DatecsReader.State.PairingStarted>(current, request.command)

            is DatecsReaderCommand.ShareNonce ->
                doSendIfInState<DatecsReader.State.ConfirmShared>(current, request.command)

            is DatecsReaderCommand.DisplayCheckValue ->
                doSendIfInState<DatecsReader.State.NonceShared>(current, request.command)

            is DatecsReaderCommand.AutoConfirmCode ->
                doSendIfInState<DatecsReader.State.NonceShared>(current, request.command)

            is DatecsReaderCommand.FinalizeBonding ->
                doSendIfInState<DatecsReader.State.CheckValueConfirmed>(current, request.command)

            is DatecsReaderCommand.DebugCommand ->
                doSend(request.command)

            is ManagerReaderCommand.GetInfo ->
                doSendIfInState<ReaderState.Unknown>(current, request.command)

            is ReaderConfigurator.Command.BatchCommand ->
                doSendIfInState<DatecsReader.State.ConfigurationBatch>(current, request.command)

            is DatecsUpdateDescriptorsFetcher.Command.RunCommand ->
                doSendIfInState<DatecsReader.State.FetchUpdateDescriptorsBatch>(current, request.command)

            is DatecsDescriptorsFetcherCommands.RunCommand ->
                doSendIfInState<DatecsReader.State.FetchDescriptorsBatch>(current, request.command)
        }
        // Returned whether the command was sent or dropped, so any resulting state change must
        // come from another reducer.
        return current
    }

}
