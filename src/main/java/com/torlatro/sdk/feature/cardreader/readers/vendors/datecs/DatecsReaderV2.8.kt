package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Reader driver whose state changes are applied through mutate. Each command it builds takes a
 * fresh value from sequence, so every command sent carries its own sequence number.
 */
internal class DatecsReaderV2(
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val loop: EventsLoop,
    private val sequence: SequenceNumberImpl,
    override val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    private val userConfigObserver: StateObserver<UserConfig?>
) : DatecsReader, MultiTransportReader {

    /**
     * Runs the side effects of the transition from [old] to [state], mostly sending the
     * matching command to the transport.
     */
    internal fun mutate(old: ReaderState, state: ReaderState) {
        // Side effects depend on the new state and often on the old one too. Most branches do
        // nothing when the old state is the same type as the new one, so staying in a state never
        // resends its command. States not listed here have no side effect. An illegal transition
        // throws AssertionError rather than being ignored. WaitingForGratuity with a null command
        // also throws.
        when (state) {
            // Reaching AttachedToTransport straight from ReaderState.Connecting is rejected. Every
            // other old state starts listening to user config and to the transport.
            AttachedToTransport -> when (old) {
                is ReaderState.Connecting -> throw AssertionError("The state transition is not allowed")
                else -> {
                    // The observer runs on loop. It is removed only when the state becomes
                    // ReaderState.Disconnected, so every path that attaches must end there, or the
                    // observer stays registered.
                    userConfigState.addObserver(userConfigObserver, loop)
                    // The transport observer is added after the user config observer. Both are set
                    // up only on entering AttachedToTransport.
                    addTransportObserver()
                }
            }

            is UpdateReconnecting, is DatecsReader.State.Connecting -> when (old) {
                is DeepSleep, is AttachedToTransport, is UpdateApplying -> {
                    // Connecting is allowed only from DeepSleep, AttachedToTransport or
                    // UpdateApplying; any other old state throws. The flag is true only for
                    // UpdateReconnecting, which is how a reconnect after an update is told apart
                    // from a normal connect.
                    connectToTransport(state is UpdateReconnecting)
                }

                else -> throw AssertionError("The state transition is not allowed")
            }

            is Unknown -> when (old) {
                is VerifyKey -> setTransportEncryption(old.encryption)

                else -> Unit
            }

            is VerifyKey -> sendCommandToTransport(
                DatecsReaderCommand.VerifyKey(state.encryption.kcv).toCroneCommand(sequence.nextValue())
            )

            is ConfigurationStarting ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is Resetting -> {
                // The reset command is sent before the disconnect is posted, so it is handed to
                // the transport while it is still attached. This branch has no same-state guard,
                // so entering Resetting again sends another reset.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0100)
                        .build()
                )
                // Restarting is given as the reason so the disconnect that follows a reset is not
                // reported as an unexpected one.
                post(Action.DisconnectTransport(ReaderDisconnectionReason.Restarting))
            }

            is ConfigurationFailing ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is AwaitingAwake ->
                wakeUpReader(state.wakeUpChain)

            is FetchingBatteryStats -> sendCommandToTransport(
                ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
            )

            is FetchingCardPresenceStats -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 0x0102).build()
            )

            is SwitchingToReady -> when (old) {
                is SwitchingToReady -> Unit

                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is SwitchingToWaitingForAmount -> when (old) {
                is SwitchingToWaitingForAmount -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is TransactionFetchingCardState -> when (old) {
                is TransactionFetchingCardState -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0102)
                        .build()
                )
            }

            is WaitingForGratuity -> when (old) {
                is WaitingForGratuity -> Unit
                else -> state.command?.let { sendCommandToTransport(it, false) }
                    ?: throw AssertionError("In app tipping not implemented for reader")
            }

            is CancelingGratuity -> when (old) {
                is CancelingGratuity -> Unit

                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0406)
                        .build()
                )
            }

            is ShowingGratuityErrorMessage -> when (old) {
                is ShowingGratuityErrorMessage -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is ShowingWaitingForInstallmentMessage -> when (old) {
                is ShowingWaitingForInstallmentMessage -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is TransactionInitializing -> when (old) {
                is TransactionInitializing -> Unit
                else -> sendCommandToTransport(state.command)
            }

            is TransactionAuthBatchWaiting -> when (old) {
                is TransactionAuthBatchWaiting -> Unit
                else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
            }

            is PinEntranceCanceledByApp,
            is OnlinePinEntranceCanceledByApp -> when (old) {
                is PinEntranceCanceledByApp -> Unit
                else -> sendCommandToTransport(CommandBuilder(sequence.nextValue(), 0x0403).build())
            }

            is SignatureCollecting ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is WaitingCardStatus -> when (old) {
                is WaitingCardStatus -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0102)
                        .build()
                )
            }

            is ShowingRemoveCardMessage -> when (old) {
                is ShowingRemoveCardMessage -> Unit

                else -> state.command
                    .toCroneCommand(sequence.nextValue())
                    .let { sendCommandToTransport(it) }
            }

            is DisplayApprovedMessage ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is ShowingThankYouMessage ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is ShowingPaymentCanceledMessage ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is TransactionAuthBatchDone,
            is TransactionAuthFastContactlessApproveOnHold,
            is TransactionAuthFastContactlessDeclinedOnHold ->
                when (old) {
                    is TransactionAuthBatch -> old.events.map { Action.Response(null, it) }
                    is TransactionAuthBatchStandby -> old.events.map { Action.Response(null, it) }
                    else -> emptyList()
                }.forEach { post(it) }

            is TransactionCanceling ->
                when (old) {
                    is TransactionCanceling -> Unit
                    else -> sendCommandToTransport(CommandBuilder(sequence.nextValue(), 0x0403).build())
                }

            is TransactionCanceled ->
                when (old) {
                    is TransactionCanceling -> old.completeEvent?.let { Action.Response(null, it) }
                    else -> null
                }?.let { post(it) }

            is SwitchingToUpdating -> when (old) {
                is SwitchingToUpdating -> Unit

                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is UpdateBatching -> when (old) {
                is UpdateBatching -> Unit
                else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
            }

            is UpdateRebooting -> when (old) {
                is UpdateRebooting -> Unit
                else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
            }

            is TransactionCompletedDetachedFromReader -> when (old) {
                is TransactionCompletedDetachedFromReader -> Unit
                else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
            }

            is TransactionFailedDetachedFromReader -> when (old) {
                is TransactionFailedDetachedFromReader -> Unit
                else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
            }

            is ReaderState.Disconnecting -> {
                // This runs on every entry into Disconnecting, even from Disconnecting, and passes
                // the state's reason through unchanged.
                disconnectFromTransport(state.reason)
            }

            is ReaderState.Disconnected -> {
                // This undoes the user config registration made on entering AttachedToTransport.
                userConfigState.removeObserver(userConfigObserver)
            }

            else -> Unit
        }
    }
}
