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
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NoAccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PinAttemptInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toExtAppsList
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPinAttemptInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.Closeable
import java.io.IOException
import java.util.UUID

/**
 * Carries one reader's state, logger and sequence counter; name goes into the CardReaderInfo built
 * from the first device info response, and the accessibility lambdas are kept as given.
 */
internal class DatecsReaderTouchV1(
    private val name: String,
    override val modes: () -> List<AccessibilityModeType>,
    private val accessibilityConfigurator: (AccessibilityModeType) -> List<AccessibilityModeConfig>,
    private val loop: EventsLoop,
    private val transport: ReaderTouchV1Transport,
    initialState: DatecsReader.State = DatecsReader.State.Initial,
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
    override val state = MutableState.create<ReaderState>(
        initialState, ::mutate
    )

    private val transportObserver = object : StateObserver<ReaderTouchV1Transport.State> {
        // Each settled transport state maps to exactly one Action; the passing states (Connecting,
        // Sent, Disconnecting, DroppingConnection) give none.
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

                else -> Unit
            }
        }
    }

    /**
     * Computes the next state from the current one inside update, so the read and the write happen
     * as one step; the Boolean result is whatever update reports.
     */
    private fun action(action: Action): Boolean = state.update {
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
                val presence = if (response[0] == 1.toByte())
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



    /**
     * Called when the reader acknowledges a display command, to move each transitional state to
     * its settled counterpart, for example SwitchingToReady to Ready with the same info, stats and
     * configuration. A nonzero status always gives Disconnecting. An acknowledgment in any
     * unlisted state returns the current state unchanged rather than throwing.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand) = if (command.status != 0) State.Disconnecting() else when (current) {
        is State.ConfigurationStarting -> State.ConfigurationStarted(current.info, current.configurationContext)
        is State.ConfigurationFailing -> State.ConfigurationFailed(current.info, current.error)
        is State.SwitchingToReady -> State.Ready(current.info, current.stats, current.configuration)
        is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(current.info, current.stats, current.configuration)
        is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(current.info, current.stats, current.configuration, current.transaction, current.reason)
        is State.DisplayApprovedMessage -> State.ShowingApprovedMessage(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
        is State.ShowingThankYouMessage -> State.ThankYouMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
        is State.SwitchingToUpdating -> State.UpdateStarted(current.info, current.stats, current.configuration)
        is State.ShowingGratuityErrorMessage -> current.failure?.let {
            // A failure stored while the gratuity error was on screen takes priority: the
            // acknowledgment ends the transaction as declined with that failure instead of marking
            // the message shown.
            State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, it)
        } ?: State.GratuityErrorMessageShown(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.error)
        is State.ShowingWaitingForInstallmentMessage -> current.failure?.let {
            // Same rule as the gratuity case: a pending failure declines the transaction,
            // otherwise the reader waits for an installment choice with the stored options.
            State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, it)
        } ?: State.WaitingForInstallment(current.info, current.stats, current.configuration, current.transaction, current.options)
        is State.ShowingRemoveCardMessage -> State.RemoveCardMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)

        else -> current
    }

    /**
     * Only a response whose sequence equals that of the sent command is used; any other leaves the
     * state untouched. With a null command, the response's sequence is compared against null. In a
     * batch, each matching response appends its raw data to results, so after two matches results
     * holds two entries while commands is unchanged. A match while canceled declines the
     * transaction with the stored reason.
     */
    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        responce: CroneCommand
    ) = if (command?.sequence != responce.sequence) current else when (current) {
        is State.FetchDescriptorsBatch -> State.FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, current.commands, current.results + responce.rawData())
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)

        else -> current
    }

    /**
     * Applies the same sequence match to the update descriptor batch. The state type is fixed
     * here, so there is no cancel branch, and stats are not carried into the new state.
     */
    private fun onFetchUpdateDescriptorsResponse(
        current: State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        responce: CroneCommand
    ) = if (command?.sequence != responce.sequence) current else State.FetchUpdateDescriptorsBatch(current.info, current.configuration, current.commands, current.results + responce.rawData(), current.context)

    /**
     * Only TransactionInitializing can accept this response; any other state throws.
     */
    private fun onInitTransaction(
        current: ReaderState,
        command: CroneCommand
    ) = (current as? State.TransactionInitializing ?: throw UnexpectedResponseForState(current, command))
        .let {
            // The checks run in this order: a nonzero status fails initialization; next, a failure
            // scheduled during initialization turns a successful init into TransactionCanceling;
            // only otherwise is the transaction initialized with its descriptors and context.
            if (command.status != 0) State.TransactionInitializationFailed(it.info, it.stats, it.configuration, it.transaction)
            else it.scheduledFailure?.let { failure ->
                State.TransactionCanceling(it.info, it.stats, it.configuration, it.transaction, failure, false)
            } ?: State.TransactionInitialized(it.info, it.stats, it.configuration, it.transaction, it.descriptors, it.context)
        }

    /**
     * The reader asks for online authorization. From any of the five pre-authorization states, the
     * transaction is updated with the CVM decoded from the response and the payment method is read
     * from it. The response's raw data becomes the single entry of the results list. While
     * canceling, the state stays TransactionCanceling. Any other state throws.
     */
    private fun onOnlineAuthRequired(
        current: ReaderState,
        response: CroneCommand
    ) = if (response.status != 0) State.Disconnecting() else when (current) {
        is State.TransactionInitialized -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.TransactionMessageFromReader -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.PinEntrance -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.PinEntranceCanceledByReader -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.PaymentAppSelected -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.TransactionCanceling -> current.apply { transaction.mutate(response.toCvm()) }

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * The response is appended to events without any status check, and every other field is
     * carried over into the standby state.
     */
    private fun onOnlineAuthResponse(
        current: State.TransactionAuthBatch,
        command: CroneCommand?,
        response: CroneCommand
    ) = State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
        current.approvedPayload,
        current.declinedPayload,
        current.cachedOrderApiData
    )

    /**
     * Ends online PIN entry with the response's raw data as the only result. The reader-canceled
     * path sets isTxStopped and passes no cachedOrderApiData. A completion that
     * arrives during or after validation is ignored. The status is not checked here.
     */
    private fun onOnlinePinCompleted(
        current: ReaderState,
        response: CroneCommand
    ) = when (current) {
        is State.OnlinePinEntrance -> State.TransactionAuthRequired(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            current.cachedOrderApiData
        )

        is State.OnlinePinEntranceCanceledByReader -> State.TransactionAuthRequired(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            isTxStopped = true
        )

        is State.TransactionValidating,
        is State.TransactionValidated -> current

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Both isValid and a zero status are required; otherwise the reader is disconnected. Only
     * SelectingPaymentApp accepts the selection.
     */
    private fun onPaymentAppSelected(
        current: ReaderState,
        response: CroneCommand
    ) = if (!response.isValid || response.status != 0) State.Disconnecting() else when (current) {
        is State.SelectingPaymentApp -> State.PaymentAppSelected(current.info, current.stats, current.configuration, current.transaction, current.descriptors, current.context)

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * The response must have a zero status and hold exactly one element, read with command[0];
     * anything else gives Disconnecting. That value replaces the previous one in a fresh copy of
     * the same PIN state. The app-canceled PIN states also keep taking it until the reader
     * confirms the cancel.
     */
    private fun onPinDigitEntered(
        current: ReaderState,
        command: CroneCommand
    ) = if (command.status != 0 || command.size != 1) State.Disconnecting() else command[0].toInt().let { digit ->
        when (current) {
            is State.PinEntrance -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, digit, current.descriptors, current.context)
            is State.OnlinePinEntrance -> State.OnlinePinEntrance(current.info, current.stats, current.configuration, current.transaction, digit, current.transactionConfig, current.cachedOrderApiData)
            is State.PinEntranceCanceledByApp -> State.PinEntranceCanceledByApp(current.info, current.stats, current.configuration, current.transaction, digit, current.descriptors, current.context)
            is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntranceCanceledByApp(current.info, current.stats, current.configuration, current.transaction, digit, current.transactionConfig)

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * The reader canceled PIN entry: the value held so far is kept in the reader-canceled variant.
     * Unlisted states are returned unchanged instead of throwing.
     */
    private fun onPinEntranceCanceled(
        current: ReaderState,
        command: CroneCommand
    ) = if (command.status != 0) State.Disconnecting() else when (current) {
        is State.PinEntrance -> State.PinEntranceCanceledByReader(current.info, current.stats, current.configuration, current.transaction, current.digits, current.descriptors, current.context)
        is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByReader(current.info, current.stats, current.configuration, current.transaction, current.digits, current.transactionConfig)

        else -> current
    }

    /**
     * Starting PIN entry resets the held value to 0. Offline PIN starts from the initialized,
     * reader-message or app-selected states; after an auth batch it becomes online PIN. A start
     * received while already in PinEntrance means the reader is prompting again, so the attempt
     * info decides what follows.
     */
    private fun onPinEntranceStarted(
        current: ReaderState,
        command: CroneCommand
    ) = if (command.status != 0) State.Disconnecting() else when (current) {
        is State.TransactionInitialized -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        is State.TransactionMessageFromReader -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        is State.PaymentAppSelected -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.transactionConfig, current.cachedOrderApiData)
        is State.PinEntrance -> when (command.toPinAttemptInfo()) {
            // Retry leads to WrongPinEntered with the flag false, so further attempts remain.
            PinAttemptInfo.Retry -> State.WrongPinEntered(current.info, current.stats, current.configuration, current.transaction, false, current.descriptors, current.context)
            // LastAttempt sets the flag true. Any other attempt info simply restarts PinEntrance
            // at 0.
            PinAttemptInfo.LastAttempt -> State.WrongPinEntered(current.info, current.stats, current.configuration, current.transaction, true, current.descriptors, current.context)
            else -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        }

        else -> throw UnexpectedResponseForState(current, command)
    }


    /**
     * Any status other than 0 disconnects. From WrongPinEntered it returns to PinEntrance with the
     * digit count set to 0, so the retry starts with no digits. Every other state is returned
     * unchanged.
     */
    private fun onPinEntryScreenShown(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return DatecsReader.State.Disconnecting()
        return when (current) {
            is DatecsReader.State.WrongPinEntered -> DatecsReader.State.PinEntrance(
                current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context
            )
            else -> current
        }
    }

    /**
     * Validity and status are checked before the state, so a bad response disconnects even in a
     * state that would otherwise throw. A good response is accepted only from
     * TransactionInitialized, and the app list is parsed from the response itself.
     */
    private fun onSelectPaymentApp(current: ReaderState, response: CroneCommand): ReaderState {
        if (!response.isValid || response.status != 0) return DatecsReader.State.Disconnecting()

        if (current !is DatecsReader.State.TransactionInitialized) throw UnexpectedResponseForState(current, response)

        return DatecsReader.State.SelectPaymentApp(
            current.info, current.stats, current.configuration, current.transaction,
            response.toExtAppsList(), current.descriptors, current.context
        )
    }

    /**
     * Settles each pending-cancel state. ResetState becomes Unknown. PIN entry canceled by the app
     * resumes PIN entry and keeps the digits already typed. TransactionCanceling becomes
     * TransactionCanceled. Stopping for accessibility becomes SelectingAccessibilityMode, and a
     * repeated cancel while already selecting leaves that state unchanged. Any other state throws.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.ResetState -> DatecsReader.State.Unknown
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            current.info, current.stats, current.configuration, current.transaction, current.digits,
            current.descriptors, current.context
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            current.info, current.stats, current.configuration, current.transaction, current.digits,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceled(
            current.info, current.stats, current.configuration, current.transaction, current.reason,
            current.showFailureMessage
        )
        is DatecsReader.State.TransactionStoppingToSelectAccessibilityMode -> DatecsReader.State.SelectingAccessibilityMode(
            current.info, current.stats, current.configuration, current.transaction, current.mode,
            current.configs
        )
        is DatecsReader.State.SelectingAccessibilityMode -> current
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * States before PIN entry, and PIN entry itself, become TransactionCanceledByReader: the
     * transaction is marked canceled and the raw response is kept as a one-element list. Online
     * PIN states move to TransactionValidating instead. TransactionCanceling stays canceling but
     * now holds the response. TransactionCanceled becomes TransactionDeclined with null as its
     * fifth argument. TransactionValidating, SelectingAccessibilityMode and TransactionValidated
     * ignore the completion.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.ResetState -> current

        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.SelectPaymentApp -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.SelectingPaymentApp -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.PaymentAppSelected -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration,
            current.transaction.markCanceled(), current.descriptors,
            response.toPaymentMethod(), listOf(response.rawData()), current.context
        )

        is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context
        )

        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionValidating(
            current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
            listOf(response.rawData()), false, current.cachedOrderApiData
        )

        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionValidating(
            current.info, current.stats, current.configuration,
            current.transaction.markCanceled(), current.transactionConfig, listOf(response.rawData()), false
        )

        is DatecsReader.State.TransactionAuthBatchDone -> current.approvedPayload?.let {
            // If the auth batch already holds an approved payload, the transaction goes straight
            // to TransactionValidated and the raw response is not kept. Otherwise it goes to
            // TransactionValidating with the raw response.
            DatecsReader.State.TransactionValidated(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, it, false
            )
        } ?: DatecsReader.State.TransactionValidating(
            current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
            listOf(response.rawData()), false, current.cachedOrderApiData
        )

        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceling(
            current.info, current.stats, current.configuration, current.transaction, current.reason, current.showFailureMessage, response
        )

        is DatecsReader.State.TransactionCanceled -> DatecsReader.State.TransactionDeclined(
            current.info, current.stats, current.configuration, current.transaction, null,
            current.reason, current.showFailureMessage
        )

        is DatecsReader.State.TransactionStoppingToSelectAccessibilityMode -> DatecsReader.State.SelectingAccessibilityMode(
            current.info, current.stats, current.configuration, current.transaction, current.mode,
            current.configs
        )

        is DatecsReader.State.TransactionValidating -> current
        is DatecsReader.State.SelectingAccessibilityMode -> current
        is DatecsReader.State.TransactionValidated -> current

        is DatecsReader.State.TransactionAuthRequired -> when (response.status) {
            // Status 0 is rejected while auth is required. Any other status ends in
            // TransactionAuthCanceled, with the transaction marked canceled and the response
            // attached.
            0 -> throw UnexpectedResponseForState(current, response)
            else -> DatecsReader.State.TransactionAuthCanceled(
                current.info, current.stats, current.configuration, current.transaction.markCanceled(),
                current.transactionConfig, response
            )
        }

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Acts only on status 0 and only from TransactionInitialized. If a reader message is already
     * showing, that message stays in place.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> current
        current !is DatecsReader.State.TransactionInitialized -> current
        else -> DatecsReader.State.TransactionMessageFromReader(
            current.info, current.stats, current.configuration, current.transaction,
            TransactionPaymentMessagesManager.MessageType.UseAnotherCard, current.descriptors, current.context
        )
    }

    /**
     * Unlike onTryOtherCard, this also replaces a message already showing. For example, a
     * UseAnotherCard message becomes InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> current
        current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
            current.info, current.stats, current.configuration, current.transaction,
            TransactionPaymentMessagesManager.MessageType.InsertCard, current.descriptors, current.context
        )
        current is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info, current.stats, current.configuration, current.transaction,
            TransactionPaymentMessagesManager.MessageType.InsertCard, current.descriptors, current.context
        )
        else -> current
    }

    private fun onUpdateBatchResponse(current: DatecsReader.State.UpdateBatching, command: CroneCommand?, response: CroneCommand): ReaderState {
        // Drops the response when no request is pending or the sequence numbers differ, so a stale
        // reply cannot be added to the results.
        if (command == null || command.sequence != response.sequence) return current

        // Update stats must already be InProgress while batching; any other status is a broken
        // invariant and throws.
        val status = current.stats.updateStatus
        if (status !is DatecsSoftwareUpdater.Status.InProgress) throw AssertionError("Not expected update state [$status] for current state [$current]")

        // Adds one raw result and keeps commands and context as they are, so two recorded results
        // become three.
        val updateStatus = DatecsSoftwareUpdater.Status.InProgress(
            status.results + response.rawData(), status.commands, status.context
        )
        val stats = current.stats.copy(updateStatus = updateStatus)

        // Leaves UpdateBatching in either case. It returns to TransactionStarted when a
        // transaction is attached, and to UpdateBatch otherwise.
        return when {
            current.transaction != null -> DatecsReader.State.TransactionStarted(current.info, stats, current.configuration, current.transaction)
            else -> DatecsReader.State.UpdateBatch(current.info, stats, current.configuration)
        }
    }

    /**
     * Wraps the action in a lambda queued on the loop. action therefore runs later on the loop,
     * not within the caller's call.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * Order matters. The batch and fetcher checks come before the validity check, so in those
     * states even an invalid response reaches its batch handler together with the request. Only
     * outside those states does an invalid response disconnect.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState = when {
        current is DatecsReader.State.ConfigurationBatch -> current.onConfigurationResponse(response.request, response.response)
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(current, response.request, response.response)
        // A type check, so any state implementing DatecsDescriptorsFetcherStates is routed here.
        current is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(current, response.request, response.response)
        // The three online-auth batch states share a single handler.
        current is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(current, response.request, response.response)
        current is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(current, response.request, response.response)
        current is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(current, response.request, response.response)
        current is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)
        // Reached only outside the batch states. The invalid command is logged and the reader
        // disconnects.
        !response.response.isValid -> {
            logger.d("Not valid command received: ${response.response}")
            DatecsReader.State.Disconnecting()
        }
        // Dispatch on the Crone command code of the response
        else -> when (response.response.command) {
            257 -> current.onDeviceInfo(response.response)
            258 -> current.onCardStatus(response.response)
            1025 -> onInitTransaction(current, response.response)
            1027 -> onTransactionCanceled(current, response.response)
            1029 -> current.onCaptureGratuity(response.response)
            1031 -> onPaymentAppSelected(current, response.response)
            1153 -> onOnlineAuthRequired(current, response.response)
            1154 -> onTransactionCompleted(current, response.response)
            1155 -> onOnlinePinCompleted(current, response.response)
            1156 -> onSelectPaymentApp(current, response.response)
            1178 -> onPinEntranceStarted(current, response.response)
            1180 -> onPinEntranceCanceled(current, response.response)
            1183 -> onPinDigitEntered(current, response.response)
            1190 -> onPinEntryScreenShown(current, response.response)
            1281 -> onDisplayText(current, response.response)
            // The three card-presentation codes share onCardPresented. Each passes a fixed
            // CardPresenceState instead of the response.
            33171 -> current.onCardPresented(CardPresenceState.CardInserted)
            33172 -> current.onCardRemoved(response.response)
            33173 -> current.onCardPresented(CardPresenceState.CardSwiped)
            33174 -> current.onCardPresented(CardPresenceState.CtlsCardRead)
            33182 -> current.onDeviceCvmRequired(response.response)
            33185 -> onTryOtherCard(current, response.response)
            33186 -> onTryOtherInterface(current, response.response)
            // Both charge-state codes share onChargeStateChanged and differ only in the flag they
            // pass.
            33431 -> current.onChargeStateChanged(true)
            33432 -> current.onChargeStateChanged(false)

            else -> {
                // Unrecognised codes are logged and otherwise ignored, and the state is returned
                // unchanged.
                logger.d("Unknown command: ${response.response}")
                current
            }
        }
    }


    /**
     * Because this derives from AssertionError, which is a java.lang.Error and not an Exception, a
     * `catch (e: Exception)` block will not catch it; only a handler for Throwable or Error will.
     * The message is built from both the current state and the rejected action, for example
     * "Action Connect is not supported in state X".
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    /**
     * This extension returns the receiver state unchanged when `isConnected` is false, so it can
     * sit inside an expression and pass the state straight on. When `isConnected` is true, it
     * throws UnexpectedActionForState, carrying that state and the given action. It evaluates
     * nothing beyond `isConnected`.
     */
    private fun ReaderState.throwIfConnected(action: Action) = if (isConnected()) throw UnexpectedActionForState(this, action) else this

    // The same check called as throwIfConnected(current, action); the JVM name keeps it apart from the extension.
    @JvmName("throwIfConnectedIn")
    private fun throwIfConnected(current: ReaderState, action: Action) = current.throwIfConnected(action)

    // Maps each incoming reader command onto the matching state action; unknown commands are wrapped in a Request.
    override fun command(command: ReaderCommand): Boolean {
        // Every command is logged before it is matched, including commands that fall through to
        // the else branch. The debug log therefore shows all traffic, whether or not a dedicated
        // Action exists for it.
        logger.d("Command: $command")
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)

            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport
                )
            )
            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))

            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(Action.UpdateDescriptorsFailed(command.error, command.message))

            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))

            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command
                )
            )
            is GratuityManager.Command.RequestInAppGratuity -> action(
                Action.RequestInAppGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents
                )
            )

            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                Action.ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error
                )
            )
            is GratuityManager.Command.CancelGratuity -> action(Action.CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment -> action(Action.WaitForInstallment(command.id, command.options, command.message))
            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                Action.RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                Action.RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )
            is TransactionsInitializer.Command.SelectExtApp -> action(Action.SelectExtApp(command.transactionId, command))

            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed -> action(Action.TransactionAuthorizerFailed(command.id, command.reason))
            is TransactionAuthorizerReaderCommand.Batch -> action(
                Action.TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload,
                    command.cachedOrderApiData
                )
            )
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.RunCommand -> action(Action.TransactionAuthorizerRunCommand(command.id, command.command))

            is TransactionValidatorStateReaderCommand.SetValidated -> action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.Restart -> action(Action.TransactionValidationRestart(command.transaction, command.failureReason))

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature -> action(
                Action.TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload
                )
            )
            is TransactionReaderCommands.SignatureCollected -> action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionSignatureCollectorReaderCommand.Failed -> action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))

            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                Action.CancelTransaction(
                    command.id,
                    command.reason,
                    command.showFailureMessage
                )
            )
            is TransactionReaderCommands.RequestAccessibilityMode -> action(Action.RequestAccessibilityMode(command.id, command.type))
            is TransactionReaderCommands.ConfigureAccessibilityMode -> action(
                Action.ConfigureAccessibilityMode(
                    command.id,
                    command.type,
                    command.config
                )
            )
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> action(Action.CancelAccessibilityModeConfiguration(command.id))

            is ManagerReaderCommand.SetReadyState -> action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)

            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message))

            is DatecsSoftwareUpdater.Command.SetFailed -> action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)

            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))
            else -> action(Action.Request(command)).not()
        }
    }


    // Sends the command, if any, that the new state needs, or posts the matching action
    internal fun mutate(oldState: ReaderState, newState: ReaderState) {
        when (newState) {
            is State.AttachedToTransport -> {
                // Attaching twice in a row would register transportObserver a second time, so this
                // transition is rejected with an AssertionError.
                if (oldState is State.AttachedToTransport) throw AssertionError("The state transition is not allowed")
                // Transport state callbacks are delivered with loop, so the actions posted by
                // transportObserver come from that events loop.
                transport.state.addObserver(transportObserver, loop)
            }
            is State.UpdateReconnecting, is State.Connecting -> {
                // Connecting and UpdateReconnecting are legal only after AttachedToTransport or
                // UpdateApplying; for example, UpdateApplying to UpdateReconnecting reconnects
                // after an update, while Connecting to Connecting throws.
                if (oldState is State.AttachedToTransport || oldState is State.UpdateApplying) {
                    transport.command(ReaderTouchV1Transport.Command.Connect)
                } else throw AssertionError("The state transition is not allowed")
            }
            is State.ResetState -> {
                // A ResetState to ResetState transition sends nothing and leaves sequence
                // untouched.
                if (oldState is State.ResetState) return
                // Code 1027 with no payload; the same command is built for the PIN-cancel,
                // TransactionCanceling and TransactionStoppingToSelectAccessibilityMode branches.
                val command = CommandBuilder(sequence.nextValue(), 1027).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.FetchingBatteryStats -> {
                // There is no same-type guard here, so every entry into FetchingBatteryStats,
                // including from itself, sends GetInfo again with a fresh sequence number.
                transport.command(ReaderTouchV1Transport.Command.Send(ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())))
            }
            is State.FetchingCardPresenceStats -> {
                // Code 258 with no payload and no guard, unlike TransactionFetchingCardState and
                // WaitingCardStatus, which build the same command but skip same-type transitions.
                val command = CommandBuilder(sequence.nextValue(), 258).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.SwitchingToReady -> {
                if (oldState is State.SwitchingToReady) return
                // The payload carries newState.message with the fixed arguments false and 3; the
                // same code 1281 and payload shape are repeated across every message-showing state
                // below.
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.SwitchingToWaitingForAmount -> {
                if (oldState is State.SwitchingToWaitingForAmount) return
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.TransactionFetchingCardState -> {
                if (oldState is State.TransactionFetchingCardState) return
                val command = CommandBuilder(sequence.nextValue(), 258).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.ConfigurationStarting -> {
                // ConfigurationStarting, ConfigurationFailing and SignatureCollecting have no
                // same-type guard, so each transition into them resends the message and draws a
                // new sequence number.
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.ConfigurationFailing -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.SignatureCollecting -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.WaitingForGratuity -> {
                if (oldState is State.WaitingForGratuity) return
                // A null command sends nothing, so this state can be entered without talking to
                // the reader.
                newState.command?.let {
                    // This command is sent as the state carries it, without a new sequence number,
                    // and with an explicit false second argument.
                    transport.command(ReaderTouchV1Transport.Command.Send(it, false))
                }
            }
            is State.CancelingGratuity -> {
                if (oldState is State.CancelingGratuity) return
                // Code 1030 with no payload is built only in this branch.
                val command = CommandBuilder(sequence.nextValue(), 1030).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.ShowingGratuityErrorMessage -> {
                if (oldState is State.ShowingGratuityErrorMessage) return
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.ShowingWaitingForInstallmentMessage -> {
                if (oldState is State.ShowingWaitingForInstallmentMessage) return
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.TransactionInitializing -> {
                if (oldState is State.TransactionInitializing) return
                // The state's command goes out unchanged; no sequence number is drawn here, unlike
                // the toCroneCommand branches.
                val command = newState.command
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.SelectingPaymentApp -> {
                if (oldState is State.SelectingPaymentApp) return
                val command = newState.command
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.TransactionAuthBatchWaiting -> {
                if (oldState is State.TransactionAuthBatchWaiting) return
                // The state's command is converted with a fresh sequence number, so a repeated
                // entry would get a different number, which the guard above prevents.
                val command = newState.command.toCroneCommand(sequence.nextValue())
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.PinEntranceCanceledByApp, is State.OnlinePinEntranceCanceledByApp -> {
                // Both PIN cancellation states resend on every transition, including from
                // themselves.
                val command = CommandBuilder(sequence.nextValue(), 1027).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.WaitingCardStatus -> {
                if (oldState is State.WaitingCardStatus) return
                // Same code 258 as FetchingCardPresenceStats, but guarded against same-type
                // transitions.
                val command = CommandBuilder(sequence.nextValue(), 258).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.ShowingRemoveCardMessage -> {
                // Like TransactionAuthBatchWaiting, the prepared command is stamped with the next
                // sequence value at send time.
                if (oldState is State.ShowingRemoveCardMessage) return
                val command = newState.command.toCroneCommand(sequence.nextValue())
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.DisplayApprovedMessage -> {
                // The approved, canceled and thank-you messages have no same-type guard, so each
                // transition shows the message again.
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
                return
            }
            is State.ShowingPaymentCanceledMessage -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
                return
            }
            is State.ShowingThankYouMessage -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
                return
            }
            is State.TransactionAuthBatchDone -> {
                // Events gathered by the previous batch state are replayed in order as Response
                // actions with a null first argument; for example, TransactionAuthBatch holding
                // [e1, e2] posts Response(null, e1) then Response(null, e2). From any other old
                // state nothing is posted.
                when (oldState) {
                    is State.TransactionAuthBatch ->
                        oldState.events.map { Action.Response(null, it) }.forEach(::post)
                    is State.TransactionAuthBatchStandby ->
                        oldState.events.map { Action.Response(null, it) }.forEach(::post)
                    else -> {}
                }
            }
            is State.TransactionCanceling -> {
                // Uses the same 1027 command as ResetState and the PIN-cancel branches.
                if (oldState is State.TransactionCanceling) return
                val command = CommandBuilder(sequence.nextValue(), 1027).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.TransactionStoppingToSelectAccessibilityMode -> {
                if (oldState is State.TransactionStoppingToSelectAccessibilityMode) return
                val command = CommandBuilder(sequence.nextValue(), 1027).build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.TransactionCanceled -> {
                // The completion event is posted only when the previous state was
                // TransactionCanceling and its completeEvent is not null; reaching
                // TransactionCanceled from elsewhere posts nothing.
                if (oldState is State.TransactionCanceling)
                    oldState.completeEvent?.let { post(Action.Response(null, it)) }
            }
            is State.SwitchingToUpdating -> {
                // Display text for the update screen, sent once per entry into
                // SwitchingToUpdating.
                if (oldState is State.SwitchingToUpdating) return
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(newState.message, false, 3))
                    .build()
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.UpdateBatching -> {
                if (oldState is State.UpdateBatching) return
                val command = newState.command.toCroneCommand(sequence.nextValue())
                // The only send with the longer file-upload timeout; its reply feeds the update batch.
                transport.command(ReaderTouchV1Transport.Command.Send(command, timeout = FILE_UPLOAD_TIMEOUT_SEC))
            }
            is State.UpdateRebooting -> {
                // Guarded like UpdateBatching so the reboot command goes out once per entry.
                if (oldState is State.UpdateRebooting) return
                val command = newState.command.toCroneCommand(sequence.nextValue())
                transport.command(ReaderTouchV1Transport.Command.Send(command))
            }
            is State.TransactionCompletedDetachedFromReader -> {
                if (oldState is State.TransactionCompletedDetachedFromReader) return
                // Posts the same action transportObserver posts on a transport Disconnected, so
                // detaching after a transaction follows the same path as a lost connection.
                post(Action.TransportDisconnected)
            }
            is State.TransactionFailedDetachedFromReader -> {
                // Same handling as TransactionCompletedDetachedFromReader, posted once per entry.
                if (oldState is State.TransactionFailedDetachedFromReader) return
                post(Action.TransportDisconnected)
            }
            is ReaderState.Disconnecting -> {
                // The observer is still registered at this point, so the transport's resulting
                // Disconnected state reaches transportObserver and is posted as
                // TransportDisconnected.
                transport.command(ReaderTouchV1Transport.Command.Disconnect)
            }
            is ReaderState.Disconnected, is ReaderState.Invalid -> {
                // After this, transport state changes no longer produce actions until a later
                // AttachedToTransport registers the observer again.
                transport.state.removeObserver(transportObserver)
            }
            else -> {}
        }
    }



    // Routes each action to the reducer for its type.
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Response -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Connect -> reduce(current, action)
        is Action.TransportReady -> reduce(current, action)
        is Action.CommandTimeout -> reduce(current, action)
        is Action.CommandNotSent -> reduce(current, action)
        is Action.TransportDisconnected -> reduce(current, action)
        is Action.InvalidTransport -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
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
        is Action.RequestInAppGratuity -> reduce(current, action)
        is Action.CancelGratuity -> reduce(current, action)
        is Action.FailGratuity -> reduce(current, action)
        is Action.SetGratuityValue -> reduce(current, action)
        is Action.ShowGratuityErrorMessage -> reduce(current, action)
        is Action.FailInstallment -> reduce(current, action)
        is Action.WaitForInstallment -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)
        is Action.SetFinalAmount -> reduce(current, action)
        is Action.InitTransaction -> reduce(current, action)
        is Action.SelectExtApp -> reduce(current, action)
        is Action.RequestAuth -> reduce(current, action)
        is Action.RequestValidation -> reduce(current, action)
        is Action.InitTransactionFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFailed -> reduce(current, action)
        is Action.TransactionAuthorizerBatch -> reduce(current, action)
        is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
        is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
        is Action.GetCardStatus -> reduce(current, action)
        is Action.ShowRemoveCardMessage -> reduce(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduce(current, action)
        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)
        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)
        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.RequestAccessibilityMode -> reduce(current, action)
        is Action.ConfigureAccessibilityMode -> reduce(current, action)
        is Action.CancelAccessibilityModeConfiguration -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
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
    }

    /**
     * With the batch in standby no command is pending, so the command argument is ignored and any
     * response is appended to events. Commands and results are copied unchanged.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
        current.approvedPayload,
        current.declinedPayload,
        cachedOrderApiData = current.cachedOrderApiData
    )

    /**
     * A response completes the pending command only when a command exists and its sequence equals
     * the response's sequence. For example, pending sequence 7 with response 7 moves to
     * TransactionAuthBatch, while response 3, or any response with a null command, stays in
     * waiting.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState =
        if (command != null && command.sequence == response.sequence) {
            // The matched response's raw data is appended to results, and the state leaves waiting
            // so the batch can go on. The approved and declined payloads are carried over.
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results + response.rawData(),
                current.events,
                current.approvedPayload,
                current.declinedPayload,
                cachedOrderApiData = current.cachedOrderApiData
            )
        } else {
            // An unmatched response is kept as an event, and the pending command is preserved so a
            // later response can still match it.
            DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events + response,
                current.command,
                current.approvedPayload,
                current.declinedPayload,
                cachedOrderApiData = current.cachedOrderApiData
            )
        }

    /**
     * Connect only starts from Initial or Disconnected, so a repeated Connect while already
     * attached or connecting leaves the state untouched.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState = when (current) {
        is ReaderState.Initial, is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
        else -> current
    }

    /**
     * Only two states react to the transport becoming ready; every other state ignores the signal.
     */
    private fun reduce(current: ReaderState, ready: Action.TransportReady): ReaderState =
        when {
            // After an update reboot the reconnect lands in Unknown, which is the only state where
            // a GetInfo request is sent, so the reader is queried again.
            current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
            // A first-time connection moves into ResetState.
            current is DatecsReader.State.Connecting -> DatecsReader.State.ResetState
            else -> current
        }

    /**
     * Transport loss is mapped per state, and the order of the checks decides which rule applies;
     * anything not listed falls to a fresh Disconnected.
     */
    private fun reduce(current: ReaderState, disconnected: Action.TransportDisconnected): ReaderState =
        when {
            // A disconnect during an update reboot is treated as part of the update: the state
            // moves to UpdateApplying and keeps info, stats and configuration.
            current is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
                current.info,
                current.stats,
                current.configuration
            )
            // AttachedToTransport moves to Connecting instead of Disconnected.
            current is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            // Validation keeps all its transaction data and is rebuilt with the boolean argument
            // set to true, so the loss is recorded instead of ending the transaction.
            // TransactionValidated and SignatureCollected below follow the same rule.
            current is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.response,
                true,
                current.cachedOrderApiData
            )
            current is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                true
            )
            current is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
                current.signature,
                true
            )
            // An approved transaction becomes completed-detached and keeps its payload, so the
            // approval survives losing the reader.
            current is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )
            else -> DatecsReader.State.Disconnected()
        }

    /**
     * Disconnect is idempotent: a state already disconnecting or disconnected is returned as is,
     * so repeated calls do not restart the teardown.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState = when {
        current is ReaderState.Disconnected -> current
        current is ReaderState.Disconnecting -> current
        else -> DatecsReader.State.Disconnecting()
    }

    /**
     * Every branch returns current unchanged; the only effect is a possible doSend. Command types
     * not listed here are dropped without a log line.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState =
        when (request.command) {
            is ManagerReaderCommand.GetInfo -> {
                // GetInfo is only sent while the reader is in Unknown; in any other state it is
                // logged as dropped.
                if (current is ReaderState.Unknown) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                // Configurator batch commands are only sent while a ConfigurationBatch is in
                // progress.
                if (current is DatecsReader.State.ConfigurationBatch) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                // Update descriptor commands require FetchUpdateDescriptorsBatch; the next branch
                // does the same check for descriptor fetch commands and FetchDescriptorsBatch.
                if (current is DatecsReader.State.FetchUpdateDescriptorsBatch) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> {
                if (current is DatecsReader.State.FetchDescriptorsBatch) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            else -> current
        }

    /**
     * Generic form of the state checks above. T is reified, which needs inline, so that the is T
     * test can be made at run time. The function declares IOException for callers.
     */
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(
        current: ReaderState,
        command: ReaderCommand
    ) {
        // If the state does not match, the command is not queued for later; it is only logged and
        // lost.
        if (current is T) {
            doSend(command)
        } else {
            logger.d("Command: $command was dropped. Condition is not met.")
        }
    }

    /**
     * A command timeout tears the connection down unless the reader is already disconnected or
     * rebooting for an update, when silence is expected. A state that is already Disconnecting is
     * replaced with a new Disconnecting.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        return if (current is ReaderState.Disconnected
            || current is UpdateReaderStates.Rebooting
        ) current
        else DatecsReader.State.Disconnecting()
    }

    /**
     * A command that could not be sent follows the same rule as a timeout.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState {
        return if (current is ReaderState.Disconnected
            || current is UpdateReaderStates.Rebooting
        ) current
        else DatecsReader.State.Disconnecting()
    }

    /**
     * Configuration can only start from NotConfigured; the message and context come from the
     * action, and info is kept from the current state.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState = when {
        current is DatecsReader.State.NotConfigured -> DatecsReader.State.ConfigurationStarting(
            current.info,
            start.message,
            start.context
        )
        else -> current
    }

    /**
     * A batch can begin once configuration has started or after a previous batch reported its
     * result. Each new batch starts with an empty result list and the context carried by the
     * action.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when {
        current is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        // After a ConfigurationResult the next batch replaces the finished one and keeps the same
        // configuration context. Any other state ignores the batch.
        current is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        else -> current
    }


    /**
     * A batch result only means something while a configuration batch is in flight; it pairs that
     * batch's info and context with the result and the action's context, and every other state
     * goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult) = when {
        current is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(
                current.info,
                current.configurationContext,
                result.result,
                result.context
        )
        else -> throwIfConnected(current, result)
    }

    /**
     * Ends configuration communication only after a batch result has been recorded; in any other
     * state the command is dropped and the state stays the same rather than being reported.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand) = when (current) {
        is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
        )
        else -> current
    }

    /**
     * Any of the four in-progress configuration states moves to ConfigurationFailing and keeps
     * only info plus the error and message. Unlike most reducers here, a failure arriving in any
     * other state is silently ignored.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed) = when {
        current is DatecsReader.State.ConfigurationStarted -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.ConfigurationBatch -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.ConfigurationCommunicationFinished -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.ConfigurationResult -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        else -> current
    }

    /**
     * Configuration can finish straight from ConfigurationStarted without any batch, as well as
     * after communication has finished; both move on to fetching update descriptors with the
     * action's configuration.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone) = when (current) {
        is DatecsReader.State.ConfigurationCommunicationFinished -> {
            DatecsReader.State.FetchUpdateDescriptors(
                    current.info,
                    done.configuration
            )
        }
        is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.FetchUpdateDescriptors(
                current.info,
                done.configuration
        )
        else -> current
    }

    /**
     * Only the settled ConfigurationFailed state can be reset to NotConfigured;
     * ConfigurationFailing is not matched, so it falls through to throwIfConnected.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState) = when (current) {
        is DatecsReader.State.ConfigurationFailed -> {
            DatecsReader.State.NotConfigured(current.info)
        }
        else -> throwIfConnected(current, state)
    }

    /**
     * Always returns Invalid, whatever the current state, so an invalid transport overrides every
     * other step.
     */
    private fun reduce(current: ReaderState, transport: Action.InvalidTransport) = DatecsReader.State.Invalid

    /**
     * A descriptor batch can only start from FetchUpdateDescriptors; the new batch state keeps the
     * configuration, stores the action's commands and context, and its second list starts empty.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch) = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
            )
        else -> throwIfConnected(current, batch)
    }

    /**
     * Whether or not any batches ran, finishing update descriptors moves on to fetching battery
     * stats, with stats built only from the reported status.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone) = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(updateStatus = done.status)
            )
        }
        is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(updateStatus = done.status)
            )
        }
        else -> throwIfConnected(current, done)
    }

    /**
     * A failure during update-descriptor fetching counts as a configuration failure and keeps
     * info, error and message; outside those two fetch states it goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed) = when {
        current is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        else -> throwIfConnected(current, failed)
    }

    /**
     * A transaction can start from Ready, WaitingForAmount or any of the update states except
     * UpdateBatching, and all of them become TransactionStarted carrying their existing stats and
     * configuration.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction) = when {
        current is DatecsReader.State.Ready -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        current is DatecsReader.State.WaitingForAmount -> DatecsReader.State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction
        )
        current is DatecsReader.State.UpdateStarted -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        current is DatecsReader.State.UpdateFailed -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        current is DatecsReader.State.UpdateBatch -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        // While an update batch is still being sent, the state stays UpdateBatching and keeps its
        // command, but now also carries the transaction.
        current is DatecsReader.State.UpdateBatching -> DatecsReader.State.UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                current.command,
                transaction.transaction
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Fetching descriptors only starts once the final amount is known; the batch state carries the
     * transaction and the action's commands, and its second list starts empty.
     */
    private fun reduce(current: ReaderState, batch: Action.DescriptorFetcherBatch) = when (current) {
        is DatecsReader.State.HasFinalAmount -> DatecsReader.State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            batch.commands,
            emptyList()
        )
        else -> throwIfConnected(current, batch)
    }

    /**
     * If the descriptor fetcher fails after the final amount is set, the transaction is declined
     * with a null second-to-last field and the failure's reason.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed) = when (current) {
        is DatecsReader.State.HasFinalAmount -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * If descriptor fetching was canceled, the descriptors are ignored and the transaction is
     * declined with the reason stored when it was canceled; otherwise the finished batch becomes
     * HasDescriptors.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors) = when (current) {
        is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
        )
        is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.HasDescriptors(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptors.descriptors
        )
        else -> throwIfConnected(current, descriptors)
    }

    /**
     * Branch order matters. The first branch smart-casts current to TransactionReaderStates so
     * later branches can read transaction.id. If the reader holds transaction A and the request is
     * for B, current is returned unchanged and the sequence is not advanced.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity) = when {
        current !is TransactionReaderStates         -> current
        current.transaction.id != gratuity.transaction.id -> current
        // The sequence value is only taken inside this branch or the next one, so ignored or
        // rejected requests leave the counter untouched.
        current is DatecsReader.State.TransactionStarted -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue())
        )
        current is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue())
        )
        // Transactions that are already declined, failing or completed ignore late gratuity
        // requests instead of going to throwIfConnected.
        current is DatecsReader.State.TransactionDeclined   -> current
        current is TransactionReaderStates.Failing -> current
        current is TransactionReaderStates.Completed -> current
        else                                                -> throwIfConnected(current, gratuity)
    }

    /**
     * Same guards and order as RequestGratuity, but the gratuity is collected in the app, so
     * WaitingForGratuity gets no reader command and no sequence value is used.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestInAppGratuity) = when {
        current !is TransactionReaderStates         -> current
        current.transaction.id != gratuity.transaction.id -> current
        current is DatecsReader.State.TransactionStarted -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                null
        )
        current is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                null
        )
        current is DatecsReader.State.TransactionDeclined   -> current
        current is TransactionReaderStates.Failing -> current
        current is TransactionReaderStates.Completed -> current
        else                                                -> throwIfConnected(current, gratuity)
    }

    /**
     * Cancelling only applies when a cancel has been requested for the same transaction id; the
     * transaction is then declined with the action's reason.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity) = when {
        current is DatecsReader.State.CancelGratuityRequested && current.transaction.id == gratuity.id -> {
            current.transaction.gratuity
            DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * A gratuity failure declines the transaction only from TransactionStarted or GratuityProvided
     * when the ids match; any other state, or a different id, goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity) = when {
        current is DatecsReader.State.TransactionStarted && current.transaction.id == gratuity.id  -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        current is DatecsReader.State.GratuityProvided && current.transaction.id == gratuity.id -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * The new state takes value.transaction rather than the current one, so a transaction that now
     * includes the gratuity replaces the stored transaction.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue) = when {
        current is DatecsReader.State.TransactionStarted && current.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(current.info, current.stats, current.configuration, value.transaction)
        current is DatecsReader.State.GratuityProvided && current.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(current.info, current.stats, current.configuration, value.transaction)
        current is DatecsReader.State.WaitingForGratuity && current.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(current.info, current.stats, current.configuration, value.transaction)
        else -> throwIfConnected(current, value)
    }

    /**
     * The request type, max percentage and allow-cents flag are copied from GratuityProvided so
     * the error message state still holds the original request along with the error and message.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage) = when {
        current is DatecsReader.State.GratuityProvided && current.transaction.id == message.id -> DatecsReader.State.ShowingGratuityErrorMessage(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.maxPercentage, current.allowCents, message.error, message.message)
        else -> throwIfConnected(current, message)
    }

    /**
     * An installment failure declines the transaction either before installment options were shown
     * (HasGratuityValue) or while waiting for a choice.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment) = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id  -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, installment.reason)
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id  -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, installment.reason)
        else -> throwIfConnected(current, installment)
    }

    /**
     * Showing installment options is only possible right after the gratuity value is known; the
     * message state starts with a null last field.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment) = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id -> DatecsReader.State.ShowingWaitingForInstallmentMessage(current.info, current.stats, current.configuration, current.transaction, installment.options, installment.message, null)
        else -> throwIfConnected(current, installment)
    }

    /**
     * The chosen option is recorded only when the reader is waiting for an installment on the same
     * transaction id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment) = when {
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id -> DatecsReader.State.InstallmentSelected(current.info, current.stats, current.configuration, current.transaction, installment.option)
        else -> throwIfConnected(current, installment)
    }

    /**
     * The final amount can follow straight after the gratuity value when no installment is needed,
     * or after an installment was selected; both use amount.transaction as the transaction from
     * now on.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount) = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == amount.transaction.id -> DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction, )
        current is DatecsReader.State.InstallmentSelected && current.transaction.id == amount.transaction.id -> DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction, )
        else -> throwIfConnected(current, amount)
    }



    // Each reduce overload turns the current reader state and one incoming action into the next state.

    private fun reduce(current: ReaderState, action: Action.InitTransaction): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionFetchingCardState(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            action.context,
            action.command.toCroneCommand(sequence.nextValue()),
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * The sequence number is taken only inside the matching branch, so a mismatched id or wrong
     * state does not use up a number. For example, a SelectExtApp for a transaction with a
     * different id consumes none and ends in throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.SelectExtApp): ReaderState = when (current) {
        is State.SelectPaymentApp -> if (current.transaction.id == action.id) {
            // The descriptors and the context of the selection state are kept, so later steps
            // still have them after the payment app is chosen.
            State.SelectingPaymentApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.command.toCroneCommand(sequence.nextValue()),
                current.descriptors,
                current.context,
            )
        } else null

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * A request for a different transaction id, or one arriving in any state other than
     * TransactionConfirmedByReader, yields null and is handed to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.RequestAuth): ReaderState = when (current) {
        is State.TransactionConfirmedByReader -> if (current.transaction.id == action.id) {
            State.TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.config,
                action.response,
            )
        } else null

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * A reader-side cancel still leads to online validation. The action's config and response
     * become the validation input, with isDetachedFromReader set to false.
     */
    private fun reduce(current: ReaderState, action: Action.RequestValidation): ReaderState = when (current) {
        is State.TransactionCanceledByReader -> if (current.transaction.id == action.id) {
            State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.config,
                action.response,
                isDetachedFromReader = false,
            )
        } else null

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Both a state that has descriptors and one whose initialization already failed collapse into
     * TransactionDeclined. The transaction config is null because no config was received at this
     * point.
     */
    private fun reduce(current: ReaderState, action: Action.InitTransactionFailed): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            action.reason,
        )

        is State.TransactionInitializationFailed -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            action.reason,
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * Unlike most transitions here, an unmatched state or id returns current unchanged instead of
     * reaching throwIfConnected, so a stray batch request is ignored.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatch): ReaderState = when (current) {
        is State.TransactionAuthCanceled -> if (current.transaction.id == action.id) {
            State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                listOf(current.event.rawData()),
                isDetachedFromReader = false,
            )
        } else null

        is State.TransactionAuthRequired -> if (current.transaction.id == action.id) {
            // The batch starts with empty results and events. These lists are carried through the
            // waiting and standby states as commands run.
            State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                results = emptyList(),
                events = emptyList(),
                action.approvedPayload,
                action.declinedPayload,
                action.cachedOrderApiData,
            )
        } else null

        else -> null
    } ?: current

    /**
     * There is no transaction id check. Any command request while a batch is active or on standby
     * moves to waiting, carrying the results, events and payloads collected so far.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            action.command,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )

        is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            action.command,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Covers every TransactionAuthorizerState. An id mismatch or another state leaves the state
     * unchanged.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFailed): ReaderState = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == action.id) {
            // The && binds tighter than ||, so this reads as (AuthRequired and isTxStopped) or
            // AuthCanceled. In those cases the transaction is declined directly. Every other
            // authorizer state first cancels on the reader, with isFailedTx set to true.
            if (current is State.TransactionAuthRequired && current.isTxStopped || current is State.TransactionAuthCanceled) {
                State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.reason,
                )
            } else State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.reason,
                showFailureMessage = true,
                null,
            )
        } else null

        else -> null
    } ?: current

    /**
     * A done signal that arrives again in TransactionAuthBatchDone, or during OnlinePinEntrance,
     * keeps the current state. Only other unmatched states go to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatchDone): ReaderState = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )

        is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )

        is State.OnlinePinEntrance,
        is State.TransactionAuthBatchDone,
            -> current

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Card status is queried only after the approved message has been shown. An unmatched action
     * keeps the current state.
     */
    private fun reduce(current: ReaderState, action: Action.GetCardStatus): ReaderState = when (current) {
        is State.ApprovedMessageShown -> if (current.transaction.id == action.transactionId) {
            State.WaitingCardStatus(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The id is read from the command itself, not from a separate field. The command is stored in
     * the new state so it can be sent to the reader.
     */
    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState = when (current) {
        is RemoveCardState.CardStatus -> if (current.transaction.id == action.command.transactionId) {
            State.ShowingRemoveCardMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                action.command,
            )
        } else null

        else -> null
    } ?: current

    /**
     * Card removal is accepted from three points in the approval flow: card present, approved
     * message shown, or remove-card message shown. Each one jumps straight to CardIsRemoved with
     * the same payload.
     */
    private fun reduce(current: ReaderState, action: Action.RemoveCard): ReaderState = when (current) {
        is State.CardPresentStatus -> if (current.transaction.id == action.transactionId) {
            State.CardIsRemoved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        is State.ApprovedMessageShown -> if (current.transaction.id == action.transactionId) {
            State.CardIsRemoved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        is State.RemoveCardMessageShown -> if (current.transaction.id == action.transactionId) {
            State.CardIsRemoved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        else -> null
    } ?: current

    /**
     * This matches any Approved state, not one concrete class. The message is attached so it can
     * be shown on the reader.
     */
    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage): ReaderState = when (current) {
        is TransactionReaderStates.Approved -> if (current.transaction.id == action.transactionId) {
            State.DisplayApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                action.message,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The branches are tried in order, so ShowingApprovedMessage is checked before the broader
     * Approved type. Either way the result is ApprovedMessageShown, which lets the display step be
     * skipped.
     */
    private fun reduce(current: ReaderState, action: Action.SetApprovedMessageShown): ReaderState = when (current) {
        is State.ShowingApprovedMessage -> if (current.transaction.id == action.transactionId) {
            State.ApprovedMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        is TransactionReaderStates.Approved -> if (current.transaction.id == action.transactionId) {
            State.ApprovedMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        else -> null
    } ?: current

    /**
     * This moves to signature collection only from TransactionValidated, with no transaction id
     * check. The merchant info, payload and message all come from the action.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionRequireSignature): ReaderState = when (current) {
        is State.TransactionValidated -> State.SignatureCollecting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            action.merchantInfo,
            action.payload,
            action.message,
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * The signature is stored with isSkipped set to false. A mismatched id keeps the collecting
     * state.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionSignatureCollected): ReaderState = when (current) {
        is State.SignatureCollecting -> if (current.transaction.id == action.id) {
            State.SignatureCollected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
                action.signature,
                isDetachedFromReader = false,
            )
        } else null

        else -> null
    } ?: current

    /**
     * A failure at any point of signature collection for the same transaction declines it, keeping
     * the validated transaction config.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionSignatureFailed): ReaderState = when (current) {
        is TransactionSignatureCollectorState -> if (current.transaction.id == action.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                action.reason,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The failure outcome depends on the flag set when validation started.
     */
    private fun reduce(current: ReaderState, action: Action.SetValidationFailed): ReaderState = when (current) {
        is State.TransactionValidating -> if (current.transaction.id == action.id) {
            // A detached validation cannot hand its result back to the reader, so it ends in
            // TransactionFailedDetachedFromReader instead of a reader decline.
            if (current.isDetachedFromReader) {
                State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.reason,
                )
            } else {
                State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.reason,
                )
            }
        } else null

        else -> null
    } ?: current

    /**
     * The detached flag is copied forward so later steps know whether the reader is still
     * involved.
     */
    private fun reduce(current: ReaderState, action: Action.SetTransactionValidated): ReaderState = when (current) {
        is State.TransactionValidating -> if (current.transaction.id == action.id) {
            State.TransactionValidated(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                action.payload,
                current.isDetachedFromReader,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The id is compared against action.transaction, and the new HasFinalAmount state is built
     * from action.transaction, not current.transaction. The transaction config is dropped, so the
     * flow restarts from the amount.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionValidationRestart): ReaderState = when (current) {
        is State.TransactionValidating -> if (current.transaction.id == action.transaction.id) {
            // A detached validation cannot restart on the reader, so it fails with the action's
            // failureReason.
            if (current.isDetachedFromReader) {
                State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.failureReason,
                )
            } else State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                action.transaction,
            )
        } else null

        else -> null
    } ?: current

    /**
     * This applies only to a declined transaction whose id matches. Other states or ids keep the
     * current state.
     */
    private fun reduce(current: ReaderState, action: Action.ShowPaymentCanceledMessage): ReaderState = when (current) {
        is State.TransactionDeclined -> if (current.transaction.id == action.transactionId) {
            // When showFailureMessage is false, the display step is skipped and the flow goes
            // straight to PaymentCanceledMessageShown. In that case the action's message is not
            // used.
            if (current.showFailureMessage) {
                State.ShowingPaymentCanceledMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.reason,
                    action.message,
                )
            } else State.PaymentCanceledMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The thank-you message follows only after the card has been removed, and it keeps the
     * approved payload and transaction config.
     */
    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage): ReaderState = when (current) {
        is State.CardIsRemoved -> if (current.transaction.id == action.transactionId) {
            State.ShowingThankYouMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                action.message,
            )
        } else null

        else -> null
    } ?: current


    /**
     * Approval is accepted only from TransactionValidated or SignatureCollected, and only when the
     * action's id matches the transaction. With a matching state but a different id, the current
     * state is returned. Every other state goes to throwIfConnected rather than being ignored,
     * unlike cancellation.
     */
    private fun reduce(current: ReaderState, approved: Action.TransactionApproved): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidated ->
                if (current.transaction.id == approved.id)
                    /**
                     * The payload comes from the action and everything else from the current
                     * state. isDetachedFromReader is carried over because the CompleteTransaction
                     * overload later uses it to choose between a detached completion and an
                     * UnexpectedActionForState.
                     */
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        approved.payload,
                        current.isDetachedFromReader,
                    )
                else
                    current

            is DatecsReader.State.SignatureCollected ->
                if (current.transaction.id == approved.id)
                    /**
                     * This constructor call repeats the one in the TransactionValidated branch
                     * argument for argument, so any change to TransactionApproved's parameters has
                     * to be made in both places.
                     */
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        approved.payload,
                        current.isDetachedFromReader,
                    )
                else
                    current

            else -> throwIfConnected(current, approved)
        }

    /**
     * Cancellation applies only when the state implements TransactionReaderStates and its
     * transaction id equals action.transactionId. Every other case, including states not listed
     * below, returns current and never throws. Where the reader has nothing running (started,
     * waiting for an installment, error already shown, selecting accessibility, has descriptors),
     * the outcome is an immediate TransactionDeclined. Once the reader's transaction is
     * initialized or choosing an app, the outcome is TransactionCanceling. States that are
     * mid-step are rebuilt as themselves with the reason filled in. PIN and signature get their
     * own canceled states.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState =
        if (current is TransactionReaderStates && current.transaction.id == transaction.transactionId)
            /**
             * Branches are tested from top to bottom, so a state that satisfies several is-checks
             * takes the first one; HasDescriptors is tested before the descriptor-carrying states
             * below it. TransactionDeclined is called positionally: TransactionStarted passes
             * transaction.showFailureMessage, three branches pass a literal true, and
             * WaitingForInstallment uses the six-argument form.
             */
            when (current) {
                is DatecsReader.State.TransactionStarted ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        transaction.showFailureMessage,
                    )

                is DatecsReader.State.ShowingWaitingForInstallmentMessage ->
                    DatecsReader.State.ShowingWaitingForInstallmentMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.options,
                        current.message,
                        transaction.reason,
                    )

                is DatecsReader.State.WaitingForInstallment ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                    )

                is DatecsReader.State.WaitingForGratuity ->
                    DatecsReader.State.CancelGratuityRequested(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.maxPercentage,
                        current.allowCents,
                        transaction.reason,
                    )

                is DatecsReader.State.ShowingGratuityErrorMessage ->
                    DatecsReader.State.ShowingGratuityErrorMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.maxPercentage,
                        current.allowCents,
                        current.error,
                        current.message,
                        transaction.reason,
                    )

                is DatecsReader.State.GratuityErrorMessageShown ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        true,
                    )

                is DatecsReader.State.SelectingAccessibilityMode ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        true,
                    )

                is DatecsReader.State.FetchDescriptorsBatch ->
                    DatecsReader.State.FetchDescriptorsCanceled(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                    )

                is DatecsReader.State.HasDescriptors ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        true,
                    )

                is DatecsReader.State.TransactionFetchingCardState ->
                    DatecsReader.State.TransactionFetchingCardState(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.descriptors,
                        current.context,
                        current.command,
                        transaction.reason,
                    )

                is DatecsReader.State.TransactionInitializing ->
                    DatecsReader.State.TransactionInitializing(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.descriptors,
                        current.context,
                        current.command,
                        transaction.reason,
                    )

                is DatecsReader.State.TransactionInitialized ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.TransactionMessageFromReader ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.SelectPaymentApp ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.SelectingPaymentApp ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.PaymentAppSelected ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.digits,
                        current.descriptors,
                        current.context,
                    )

                is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.digits,
                        current.transactionConfig,
                    )

                is DatecsReader.State.SignatureCollecting ->
                    DatecsReader.State.SignatureCanceled(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.merchantInfo,
                        current.payload,
                    )

                else -> current
            }
        else
            current

    /**
     * Handles a request to switch accessibility mode during a transaction, with the same
     * TransactionReaderStates and id guard as cancellation.
     */
    private fun reduce(current: ReaderState, mode: Action.RequestAccessibilityMode): ReaderState =
        if (current is TransactionReaderStates && current.transaction.id == mode.transactionId) {
            // The configurator maps the requested mode type to candidate configs. For example, an
            // empty list gives NoAccessibilityModeConfig, a one-item list gives that item, and a
            // two-item list gives null, which sends the flow to user selection with modes kept
            // intact.
            val modes = accessibilityConfigurator(mode.mode)
            // More than one candidate config means the user has to pick one
            val modeConfig = if (modes.size <= 1) modes.firstOrNull() ?: NoAccessibilityModeConfig else null

            // When no single config could be chosen, TransactionStarted and WaitingForGratuity
            // move straight to SelectingAccessibilityMode. TransactionInitialized,
            // TransactionMessageFromReader and SelectPaymentApp instead go to
            // TransactionStoppingToSelectAccessibilityMode, which also carries the mode and
            // candidates. Any other state keeps its value in both branches.
            when {
                // A config is available, so the same state is rebuilt with
                // transaction.mutate(mode.mode, modeConfig) and all other fields copied, and the
                // flow stays where it was. The list of states matches the selection branch, so one
                // mode is never applied in a state where a choice would be ignored.
                modeConfig != null ->
                    when (current) {
                        is DatecsReader.State.TransactionStarted ->
                            DatecsReader.State.TransactionStarted(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                            )

                        is DatecsReader.State.WaitingForGratuity ->
                            DatecsReader.State.WaitingForGratuity(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                current.command,
                            )

                        is DatecsReader.State.TransactionInitialized ->
                            DatecsReader.State.TransactionInitialized(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.descriptors,
                                current.context,
                            )

                        is DatecsReader.State.TransactionMessageFromReader ->
                            DatecsReader.State.TransactionMessageFromReader(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.message,
                                current.descriptors,
                                current.context,
                            )

                        is DatecsReader.State.SelectPaymentApp ->
                            DatecsReader.State.SelectPaymentApp(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.apps,
                                current.descriptors,
                                current.context,
                            )

                        else -> current
                    }

                else ->
                    when (current) {
                        is DatecsReader.State.TransactionStarted ->
                            DatecsReader.State.SelectingAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.WaitingForGratuity ->
                            DatecsReader.State.SelectingAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.TransactionInitialized ->
                            DatecsReader.State.TransactionStoppingToSelectAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.TransactionMessageFromReader ->
                            DatecsReader.State.TransactionStoppingToSelectAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.SelectPaymentApp ->
                            DatecsReader.State.TransactionStoppingToSelectAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        else -> current
                    }
            }
        } else {
            // Reached for non-transaction states or a different transaction id; the request is
            // dropped without throwing.
            current
        }

    /**
     * Finishes a selection. It applies only from SelectingAccessibilityMode with a matching id.
     * The config is taken from the action itself, and the candidate list stored in the state is
     * not consulted. Other states or ids return current.
     */
    private fun reduce(current: ReaderState, mode: Action.ConfigureAccessibilityMode): ReaderState =
        when (current) {
            is DatecsReader.State.SelectingAccessibilityMode ->
                if (current.transaction.id == mode.transactionId)
                    // The result is always TransactionStarted, even if the selection began from
                    // WaitingForGratuity, so the flow resumes from the start of the transaction
                    // with the chosen mode applied.
                    DatecsReader.State.TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction.mutate(mode.mode, mode.modeConfig),
                    )
                else
                    current

            else -> current
        }

    /**
     * Abandons a selection under the same state and id guard as ConfigureAccessibilityMode, and
     * also returns TransactionStarted.
     */
    private fun reduce(
        current: ReaderState,
        configuration: Action.CancelAccessibilityModeConfiguration
    ): ReaderState =
        when (current) {
            is DatecsReader.State.SelectingAccessibilityMode ->
                if (current.transaction.id == configuration.transactionId)
                    // The transaction is passed through without mutate, so it keeps whatever
                    // accessibility setting it had before the selection began.
                    DatecsReader.State.TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                else
                    current

            else -> current
        }

    /**
     * Moves the reader toward Ready from Configured or WaitingForAmount, carrying the action's
     * message. While a switch in either direction is already under way, the request is ignored, so
     * a repeated or crossing request does not restart it. Ready itself is not listed here and
     * falls to throwIfConnected.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)

            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)

            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, ready)
        }

    /**
     * Mirrors SetReady: accepted from Configured or Ready and ignored during either switch.
     * WaitingForAmount itself falls to throwIfConnected.
     */
    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

            is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, amount)
        }

    /**
     * Only a completed transaction can be stopped, and the result is FetchingBatteryStats. No
     * transaction id is compared here. Note that this constructor takes configuration before
     * stats, unlike the other states built in this class.
     */
    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionCompleted -> DatecsReader.State.FetchingBatteryStats(current.info, current.configuration, current.stats)
            else -> throwIfConnected(current, transaction)
        }

    /**
     * Closes a transaction. ThankYouMessageShown and PaymentCanceledMessageShown both lead to
     * TransactionCompleted. TransactionApproved is accepted only when detached from the reader.
     * Disconnecting and Disconnected absorb the action silently, so a completion that arrives
     * after the link drops does not throw.
     */
    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.ThankYouMessageShown ->
                if (current.transaction.id == transaction.transactionId) {
                    // TransactionCompleted keeps only the transaction, so any payload or config
                    // the earlier states held is not carried forward.
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                } else {
                    // A completion for another transaction leaves the thank-you state in place.
                    current
                }

            is DatecsReader.State.PaymentCanceledMessageShown ->
                if (current.transaction.id == transaction.transactionId) {
                    // A canceled payment ends in the same TransactionCompleted state as a
                    // successful one, so later steps such as StopTransaction treat both alike.
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                } else {
                    // As with the thank-you branch, an id mismatch is ignored.
                    current
                }

            is DatecsReader.State.TransactionApproved ->
                if (current.transaction.id == transaction.transactionId) {
                    // An approved transaction still attached to the reader is expected to pass
                    // through the reader's end-of-payment messages before completing. Completing
                    // it directly throws UnexpectedActionForState instead of going through
                    // throwIfConnected, so this case throws whatever throwIfConnected would do.
                    if (current.isDetachedFromReader)
                        // Unlike TransactionCompleted, this state keeps transactionConfig and
                        // payload from the approval.
                        DatecsReader.State.TransactionCompletedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.payload,
                        )
                    else
                        throw UnexpectedActionForState(current, transaction)
                } else {
                    // A different transaction id leaves the approved state untouched, with no
                    // throw even when the transaction is attached.
                    current
                }

            is DatecsReader.State.Disconnecting -> current
            is DatecsReader.State.Disconnected -> current
            else -> throwIfConnected(current, transaction)
        }

    /**
     * A software update can start only from Configured, and the action's message is carried into
     * SwitchingToUpdating. Every other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToUpdating(current.info, current.stats, current.configuration, updating.message)
            else -> throwIfConnected(current, updating)
        }

    /**
     * Records that the updater moved from preparing to running, by replacing stats with a copy
     * whose updateStatus is InProgress. That status is built from an empty list followed by the
     * action's commands and context.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState =
        when (current) {
            // This check comes first, so any state that is not an update state ignores the action.
            // The throw branch below therefore only sees Updating states other than UpdateStarted.
            // Within UpdateStarted, a status other than Preparing returns current, so a repeated
            // action does not reset progress already under way.
            !is ReaderState.Updating -> current

            is DatecsReader.State.UpdateStarted ->
                when (current.stats.updateStatus) {
                    is DatecsSoftwareUpdater.Status.Preparing ->
                        DatecsReader.State.UpdateStarted(
                            current.info,
                            current.stats.copy(
                                updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                                    emptyList(),
                                    progress.commands,
                                    progress.context
                                )
                            ),
                            current.configuration,
                        )

                    else -> current
                }

            else -> throwIfConnected(current, progress)
        }



    /**
     * Marks a running update as failed. States outside ReaderState.Updating are returned
     * untouched. UpdateStarted becomes UpdateFailed and keeps the error from the action. The
     * UpdateStarted test must come before the UpdateReaderStates test, so that a started update
     * records the failure rather than falling through. Updating states that are not
     * UpdateReaderStates go to throwIfConnected, and the rest stay as they are.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateStarted) {
            State.UpdateFailed(current.info, current.stats, current.configuration, failed.error)
        } else if (current !is UpdateReaderStates) {
            current.throwIfConnected(failed)
        } else {
            current
        }
    }

    /**
     * Restarts an update without checking ReaderState.Updating first. UpdateFailed always restarts
     * and drops its error. UpdateStarted restarts only while its updateStatus is
     * DatecsSoftwareUpdater.Status.Preparing; any other status leaves it unchanged.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState {
        return if (current is State.UpdateStarted) {
            if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                // Builds a fresh UpdateStarted from the same info, stats and configuration rather
                // than returning current, so the result is a new state object.
                State.UpdateStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                )
            } else {
                current
            }
        } else if (current is State.UpdateFailed) {
            // The error held by UpdateFailed is not carried over, so the restarted update begins
            // with no recorded failure.
            State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration,
            )
        } else {
            current
        }
    }

    /**
     * Moves a freshly started update into batch mode. Only UpdateStarted is accepted. Any other
     * Updating state goes to throwIfConnected, and non-updating states pass through.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateStarted) {
            State.UpdateBatch(current.info, current.stats, current.configuration)
        } else {
            current.throwIfConnected(batch)
        }
    }

    /**
     * Runs one update command. It is accepted only from UpdateBatch, which becomes UpdateBatching
     * holding command.command. A second command while already batching goes to throwIfConnected,
     * because UpdateBatching is not UpdateBatch.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateBatch) {
            State.UpdateBatching(current.info, current.stats, current.configuration, command.command)
        } else {
            current.throwIfConnected(command)
        }
    }

    /**
     * Like the run-command reducer, this is accepted only from UpdateBatch. The reboot command is
     * stored in UpdateRebooting, so a reboot cannot start from UpdateStarted or mid-batching.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateBatch) {
            State.UpdateRebooting(
                current.info,
                current.stats,
                current.configuration,
                rebooting.command,
            )
        } else {
            current.throwIfConnected(rebooting)
        }
    }

    /**
     * Accepts only UpdateApplying, which becomes UpdateReconnecting with the same info, stats and
     * configuration. Other Updating states go to throwIfConnected.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateApplying) {
            State.UpdateReconnecting(current.info, current.stats, current.configuration)
        } else {
            current.throwIfConnected(reconnect)
        }
    }

    /**
     * Needs no Updating check: only a state of type UpdateReaderStates.Rebooting turns into a new
     * Disconnecting state, and every other state is returned as is.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        return if (current is UpdateReaderStates.Rebooting) State.Disconnecting() else current
    }

    /**
     * The safe cast makes this a no-op for every state except TransactionMessageFromReader. That
     * state is replaced by TransactionInitialized holding the action's transaction while keeping
     * descriptors and context. For example, a state holding two descriptors yields
     * TransactionInitialized with those same two descriptors.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction): ReaderState {
        return (current as? State.TransactionMessageFromReader)?.let {
            State.TransactionInitialized(
                it.info,
                it.stats,
                it.configuration,
                transaction.transaction,
                it.descriptors,
                it.context,
            )
        } ?: current
    }

    /**
     * Each subclass overrides toString with a fixed name, so logging an action never prints its
     * payload. Only transaction ids, UUIDs and, for UpdateDescriptorsFailed, the error are shown.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        /**
         * Pairs the CroneCommand that was sent with the CroneCommand received for it, so a handler
         * can match a reply to its request.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString(): String = "Response"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        object CommandTimeout : Action() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString(): String = "CommandNotSent"
        }

        object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        /**
         * Carries a message string together with the ReaderConfigurator.ConfigurationContext for
         * the configuration run.
         */
        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext,
        ) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }

        /**
         * The context string travels with the commands, and ConfigurationBatchResult carries a
         * context string back with its raw byte results.
         */
        class ConfigurationBatch(
            val commands: List<ParametrisedCommand>,
            val context: String,
        ) : Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        /**
         * Bundles the named commands keyed by string, the software update setting and the PIN
         * bypass setting into a single action.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        /**
         * Same shape as ConfigurationBatch, but the constructor takes context before commands, so
         * positional calls must follow this order.
         */
        class UpdateDescriptorsBatch(
            val context: String,
            val commands: List<ParametrisedCommand>,
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            /**
             * The only toString here that includes a non-id field: the error is interpolated in
             * brackets.
             */
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            /**
             * Including the transaction id in toString lets log lines for different transactions
             * be told apart.
             */
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        /**
         * Holds descriptors as raw byte arrays. Their count and order are whatever the caller
         * passes.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        /**
         * Unlike RequestInAppGratuity, this carries a ParametrisedCommand.Builder. The two share
         * the same transaction, request type, maximum percentage and cents flag.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "RequestGratuity[${transaction.id}]"
        }

        class RequestInAppGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
        ) : Action() {
            override fun toString(): String = "RequestInAppGratuity[${transaction.id}]"
        }

        /**
         * Pairs a display message with the GratuityValueError for the transaction identified by
         * id.
         */
        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
        ) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$id]"
        }

        /**
         * CancelGratuity and FailGratuity have identical fields. Only the action type tells a
         * reducer which case occurred.
         */
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailGratuity[$id]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        /**
         * Carries the full TransactionInfo rather than just an id, unlike the UUID-only actions
         * below.
         */
        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$id]"
        }

        /**
         * Supplies the list of installment options and a message. A later SelectInstallment with
         * the same id carries the chosen option.
         */
        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
        ) : Action() {
            override fun toString(): String = "WaitForInstallment[$id]"
        }


        /**
         * Carries a command builder rather than a built command, plus a context string. toString
         * drops both, so the context never shows in logs.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        class SelectExtApp(val id: UUID, val command: TransactionsInitializer.Command.SelectExtApp) : Action() {
            override fun toString() = "SelectExtApp"
        }

        /**
         * The response list holds raw reader replies as byte arrays. The label shows only the id,
         * so these bytes stay out of logs and out of UnexpectedActionForState messages.
         */
        class RequestAuth(val id:UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestAuth[$id]"
        }

        /**
         * Same fields as RequestAuth, so the two are told apart only by their type and label,
         * never by their data.
         */
        class RequestValidation(val id:UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        /**
         * Both payloads and the cached order data default to null, so a batch can be built from
         * just id, commands and config. None of the optional values appear in the label.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[${id}]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[${id}]"
        }

        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[${id}]"
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[${id}]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = "SetTransactionValidated[${id}]"
        }

        class SetValidationFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString() = "SetValidationFailed[${id}]"
        }

        /**
         * Unlike most cases it holds the whole TransactionInfo rather than a UUID, and its label
         * reads the id from it, for example TransactionValidationRestart[<uuid>].
         */
        class TransactionValidationRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * Bundles the prompt text, merchant details and approved payload into one action, so the
         * signature step receives all three together.
         */
        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString() = "TransactionRequireSignature[${id}]"
        }

        /**
         * The collected Signature travels in this action but is kept out of its label.
         */
        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString() = "TransactionSignatureCollected[${id}]"
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString() = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(
            val transactionId: UUID
        ) : Action() {
            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }


        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        /**
         * showFailureMessage defaults to true, so a caller must pass false explicitly to cancel
         * with the flag cleared.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        class RequestAccessibilityMode(val transactionId: UUID, val mode: AccessibilityModeType) : Action() {
            override fun toString() = "StartSelectingAccessibilityMode[$transactionId]"
        }

        /**
         * Carries both the chosen mode and its config, whereas RequestAccessibilityMode carries
         * only the mode.
         */
        class ConfigureAccessibilityMode(
            val transactionId: UUID,
            val mode: AccessibilityModeType,
            val modeConfig: AccessibilityModeConfig
        ) : Action() {
            override fun toString() = "ConfigureAccessibilityMode[$transactionId]"
        }

        class CancelAccessibilityModeConfiguration(val transactionId: UUID) : Action() {
            override fun toString() = "CancelAccessibilityModeConfiguration[$transactionId]"
        }

        /**
         * An object: one shared instance with no data, so every StopTransaction is the same value
         * and equality is identity.
         */
        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }

        class FailInstallment(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "FailInstallment[$id]"
        }

        /**
         * This and the other update objects below carry no data, so whatever they act on has to
         * come from outside the action itself.
         */
        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        /**
         * The message string is not in the label, so logs show only SetUpdating.
         */
        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        /**
         * Holds commands that are already built, together with the updater's context.
         * UpdateRunCommand, by contrast, holds a single builder.
         */
        class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        /**
         * Carries the command builder to use for the reboot step, which toString leaves out.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
    }


}
