/*
 * Drives a Datecs Touch V1 card reader as a state machine built on immutable ReaderState values. A
 * transport observer turns each transport event into an Action, and action() runs it through
 * reduce inside an atomic update of the shared MutableState. The reader's responses are folded
 * into the next state by the ReaderState extension functions, which rebuild the current state type
 * with the changed fields. Outgoing commands leave through doSend, which stamps each one with a
 * fresh sequence number, and configuration responses are matched against that number. Device info,
 * then battery stats, then card presence are fetched in that order to reach Configured.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount

/**
 * Carries one reader's state, logger and sequence counter; name goes into the CardReaderInfo built
 * from the first device info response, and the accessibility lambdas are kept as given.
 */
class DatecsReaderTouchV1(
    private val name: String,
    private val modes: () -> List<AccessibilityModeType>,
    private val accessibilityConfigurator: (AccessibilityModeType) -> List<AccessibilityModeConfig>,
    private val loop: EventsLoop,
    private val transport: ReaderTouchV1Transport,
    initialState: DatecsReader.State,
) : DatecsReader, ReaderWithAccessibilitySupport {

    /**
     * Thrown by onCardStatus when a card status response arrives in a state that has no transition
     * for it, except Disconnecting.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    private val logger = Log.DatecsReaderTouchV1

    /**
     * Shared counter for every outgoing command; onConfigurationResponse compares a response's
     * sequence with the sent command's to drop stale replies.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Single source of truth for the reader; every transition goes through action(), so all
     * changes pass through the same update call.
     */
    private val state = MutableState.create<ReaderState>(
        initialState, stateSource()
    )

    private val transportObserver = object : StateObserver<ReaderTouchV1Transport.State> {
        // Each transport state maps to exactly one Action, and the when covers every variant, so
        // no transport event is silently dropped.
        override fun onNext(value: ReaderTouchV1Transport.State) {
            logger.d("New transport state: $value")

            when (value) {
                is ReaderTouchV1Transport.State.Ready ->
                    action(Action.TransportReady)

                is ReaderTouchV1Transport.State.Disconnected ->
                    action(Action.TransportDisconnected)

                is ReaderTouchV1Transport.State.Timeout ->
                    action(Action.CommandTimeout)

                is ReaderTouchV1Transport.State.Received ->
                    action(Action.Response(value.command, value.response))

                is ReaderTouchV1Transport.State.Invalid ->
                    action(Action.InvalidTransport)

                is ReaderTouchV1Transport.State.NotSent ->
                    action(Action.CommandNotSent)
            }
        }
    }

    /**
     * Computes the next state from the current one inside update, so the read and the write happen
     * as one step; the Boolean result is whatever update reports.
     */
    private fun action(action: Action): Boolean = getState().update {
        val newState = reduce(it, action)

        logger.d("State: $it -> $newState. Action: $action")

        newState
    }

    /**
     * Each call consumes one sequence number at conversion time, before the transport reports
     * whether the command was sent.
     */
    private fun doSend(command: ReaderCommand) {
        transport.command(
            ReaderTouchV1Transport.Command.Send(
                command.toCroneCommand(sequence.nextValue())
            )
        )
    }

    /**
     * Only the four setup or teardown states count as not connected; every other state, including
     * any not listed, counts as connected.
     */
    private fun ReaderState.isConnected() =
        when (this) {
            is DatecsReader.State.Disconnecting -> false
            is DatecsReader.State.Disconnected -> false
            is DatecsReader.State.AttachedToTransport -> false
            is DatecsReader.State.Connecting -> false
            else -> true
        }

    /**
     * Only WaitingForGratuity and CancelingGratuity react to a gratuity response; in any other
     * state the response is ignored and the state is returned unchanged.
     */
    private fun ReaderState.onCaptureGratuity(response: CroneCommand) = when {
        this is DatecsReader.State.WaitingForGratuity -> {
            // The amount is parsed only on success, so a failed capture always reports 0: status 9
            // gives amount 0 with Timeout, status 5 gives 0 with GeneralError.
            val amount = if (response.status == 0)
                response.toGratuityAmount()
            else
                0L

            // Reader status codes: 0 ok, 9 timeout, 18 canceled
            val status = when (response.status) {
                0 ->
                    GratuityManager.GratuityStatus.Ok

                9 ->
                    GratuityManager.GratuityStatus.Timeout

                18 ->
                    GratuityManager.GratuityStatus.Canceled

                else -> GratuityManager.GratuityStatus.GeneralError
            }

            // Carries every field of the waiting state forward and adds the parsed amount and
            // mapped status.
            DatecsReader.State.GratuityProvided(
                info,
                stats,
                configuration,
                transaction,
                requestType,
                maxPercentage,
                allowCents,
                amount,
                status
            )
        }

        // Any gratuity response that arrives while cancelling ends the transaction as declined
        // with the cancel reason, whatever its status.
        this is DatecsReader.State.CancelingGratuity -> {
            DatecsReader.State.TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                null,
                reason
            )
        }

        else -> this
    }

    /**
     * States are immutable, so each matching case rebuilds the same state type with only the card
     * presence in stats changed; the other fields pass through untouched.
     */
    private fun ReaderState.onCardPresented(presence: CardPresenceState) = when (this) {
        is DatecsReader.State.Ready ->
            DatecsReader.State.Ready(
                info,
                stats.copy(presence),
                configuration
            )

        is DatecsReader.State.WaitingForAmount ->
            DatecsReader.State.WaitingForAmount(
                info,
                stats.copy(presence),
                configuration
            )

        is DatecsReader.State.TransactionInitializing ->
            DatecsReader.State.TransactionInitializing(
                info,
                stats.copy(presence),
                configuration,
                transaction,
                descriptors,
                context,
                command,
                scheduledFailure
            )

        is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.TransactionInitialized(
                info,
                stats.copy(presence),
                configuration,
                transaction,
                descriptors,
                context
            )

        is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.TransactionMessageFromReader(
                info, stats.copy(presence), configuration, transaction, message, descriptors, context
            )

        else -> this
    }

    /**
     * Covers more states than onCardPresented, including PinEntrance and the remove-card states,
     * so a removal is recorded during the later stages of a payment.
     */
    private fun ReaderState.onCardRemoved(response: CroneCommand) = when (this) {
        is DatecsReader.State.CardPresentStatus ->
            DatecsReader.State.CardPresentStatus(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration,
                transaction,
                transactionConfig,
                payload
            )

        is DatecsReader.State.Ready ->
            DatecsReader.State.Ready(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration
            )

        is DatecsReader.State.WaitingForAmount ->
            DatecsReader.State.WaitingForAmount(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration
            )

        is DatecsReader.State.TransactionInitializing ->
            DatecsReader.State.TransactionInitializing(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration,
                transaction,
                descriptors,
                context,
                command,
                scheduledFailure
            )

        is DatecsReader.State.ShowingRemoveCardMessage ->
            DatecsReader.State.ShowingRemoveCardMessage(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration,
                transaction,
                transactionConfig,
                payload,
                command
            )

        is DatecsReader.State.RemoveCardMessageShown ->
            DatecsReader.State.RemoveCardMessageShown(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration,
                transaction,
                transactionConfig,
                payload
            )

        is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.TransactionMessageFromReader(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration,
                transaction,
                message,
                descriptors,
                context
            )

        is DatecsReader.State.PinEntrance ->
            DatecsReader.State.PinEntrance(
                info,
                stats.copy(CardPresenceState.NotPresented),
                configuration,
                transaction,
                digits,
                descriptors,
                context
            )

        else -> this
    }

    /**
     * A failed status or a payload that is not exactly one byte disconnects the reader, whatever
     * the current state.
     */
    private fun ReaderState.onCardStatus(response: CroneCommand) =
        when {
            response.status != 0 ||
                    response.size != 1 ->
                DatecsReader.State.Disconnecting()

            else -> {
                // Only a byte value of 1 means inserted: 1 gives CardInserted, while 0 or any
                // other value gives NotPresented.
                val presence = if (response[0] == 1)
                    CardPresenceState.CardInserted
                else
                    CardPresenceState.NotPresented

                // The same response finishes a different step depending on which phase asked for
                // it.
                when {
                    this is DatecsReader.State.WaitingCardStatus ->
                        DatecsReader.State.CardPresentStatus(
                            info,
                            stats.copy(presence),
                            configuration,
                            transaction,
                            transactionConfig,
                            payload
                        )

                    // This is the last setup fetch, after device info and battery stats, so it
                    // completes configuration.
                    this is DatecsReader.State.FetchingCardPresenceStats ->
                        DatecsReader.State.Configured(
                            info,
                            stats.copy(presence),
                            configuration
                        )

                    // The card state has been learned, so transaction setup continues with its
                    // pending command and scheduled failure kept.
                    this is DatecsReader.State.TransactionFetchingCardState ->
                        DatecsReader.State.TransactionInitializing(
                            info,
                            stats.copy(presence),
                            configuration,
                            transaction,
                            descriptors,
                            context,
                            command,
                            scheduledFailure
                        )

                    // A late reply during teardown is absorbed instead of throwing.
                    this is DatecsReader.State.Disconnecting -> this

                    else -> throw UnexpectedResponseForState(this, response)
                }
            }
        }

    /**
     * The charging flag is recorded only while idle (Ready or WaitingForAmount); in all other
     * states the change is ignored.
     */
    private fun ReaderState.onChargeStateChanged(isCharging: Boolean) =
        when (this) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                info, stats.copy(isCharging), configuration
            )

            is DatecsReader.State.WaitingForAmount ->
                DatecsReader.State.WaitingForAmount(
                    info,
                    stats.copy(isCharging),
                    configuration
                )

            else -> this
        }

    /**
     * Appends the response's raw data to results only when it answers the command in flight. When
     * command is null, command?.sequence is null, so the response is taken only if its sequence is
     * null too.
     */
    private fun DatecsReader.State.ConfigurationBatch.onConfigurationResponse(
        command: CroneCommand?,
        response: CroneCommand
    ) = when {
        command?.sequence != response.sequence ->
            this

        else -> DatecsReader.State.ConfigurationBatch(
            info,
            configurationContext,
            commands,
            results + response.rawData(),
            context
        )
    }

    /**
     * A failed status is ignored. A successful one moves the transaction to the on-device CVM
     * message, and a repeated request while that message is already shown leaves the state as it
     * is.
     */
    private fun ReaderState.onDeviceCvmRequired(command: CroneCommand) = when {
        command.status != 0 -> this

        this is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                descriptors,
                context
            )

        this is DatecsReader.State.TransactionMessageFromReader
                && message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired ->
            DatecsReader.State.TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                descriptors,
                context
            )

        else -> this
    }

    /**
     * A failed status, or device info lacking a serial or software version, makes the reader
     * Invalid whatever the current state.
     */
    private fun ReaderState.onDeviceInfo(response: CroneCommand) = when {
        response.status != 0 -> DatecsReader.State.Invalid

        else -> {
            val deviceInfo = response.toDeviceInfo()

            if (deviceInfo.serial == null || deviceInfo.software == null)
                DatecsReader.State.Invalid
            else when (this) {
                is DatecsReader.State.Unknown -> {
                    val capabilities = ReaderCapabilities(
                        false,
                        true,
                        false,
                        true,
                        false
                    )

                    // The color is always Unknown for this model, and the DUKPT KSN size is taken
                    // from the device info.
                    val readerInfo = CardReaderInfo(
                        ReaderModel.DatecsTouchV1,
                        name,
                        ReaderColor.Unknown,
                        deviceInfo.serial,
                        capabilities,
                        deviceInfo.software,
                        deviceInfo.dukptKsnSize
                    )

                    DatecsReader.State.NotConfigured(readerInfo)
                }

                is DatecsReader.State.FetchingBatteryStats -> {
                    DatecsReader.State.FetchingCardPresenceStats(
                        info,
                        configuration,
                        stats.copy(batteryState = deviceInfo.batteryState)
                    )
                }

                else -> this
            }
        }
    }

}
