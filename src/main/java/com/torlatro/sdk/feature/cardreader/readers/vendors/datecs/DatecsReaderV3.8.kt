/*
 * Drives a Datecs card reader from its own state machine. Each state change passes the previous
 * and new state to mutate, which turns the new state into reader commands, screen changes or
 * actions posted back to the reader. Every command built here takes a fresh value from the shared
 * sequence, and that value is drawn only when the command is actually sent. A user config observer
 * is registered on attach and removed on disconnect, and it pushes tipping options to the reader
 * whenever the config changes. Most states send their command only on entry, so a state re-emitted
 * with new data does not repeat it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderScreen
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayPromptPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayScreenCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Keeps all reader behaviour in the transition handler; state, serialNumber and
 * previousActiveTransportType are the outward surface.
 */
internal class DatecsReaderV3(params: Params) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

    /**
     * Observed only between AttachedToTransport and Disconnected, through userConfigObserver.
     */
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?> = params.userConfigState

    /**
     * The observer is registered on this loop, so config changes reach the reader on it.
     */
    private val loop: EventsLoop = params.loop

    /**
     * A null config is ignored. Otherwise pre-tipping is reported as on whenever preTipping holds
     * any non-null value, whatever that value is.
     */
    private val userConfigObserver = StateObserver { _, userConfig ->
        if (userConfig != null) {
            sendCommandToTransport(
                DatecsReaderCommand.SetTipOptions(
                    preTipping = userConfig.preTipping != null,
                ).toCroneCommand(sequence.nextValue())
            )
        }
    }

    private val logger: Log = params.logger
    /**
     * Shared by every command in this class. nextValue is called only while building a command
     * that is sent right away.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Starts in Initial. The callback passes each old and new state pair to mutate, so side
     * effects follow the state rather than whoever changed it.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> =
        stateBuilder<DatecsReader.State, ReaderState>(
            DatecsReader.State.Initial
        ) { old, state -> mutate(old, state) }

    override var serialNumber: String? = null

    /**
     * The type of the last active transport (connected reader).
     */
    override var previousActiveTransportType: TransportType? = null

    // Sends the reader commands and posts the actions that a state transition calls for.
    internal fun mutate(old: ReaderState, state: ReaderState) {
        // Many branches compare old with the new state's type. When old has the same type, the
        // command was already sent on entry and is not sent again.
        when (state) {
            DatecsReader.State.AttachedToTransport -> {
                if (old is ReaderState.Connecting) {
                    // Attaching straight from Connecting is an illegal transition. It fails with
                    // an AssertionError before any observer is added.
                    throw AssertionError("The state transition is not allowed")
                }

                // This registration is paired with the removal on Disconnected. Attaching again
                // after a disconnect registers the observer again.
                userConfigState.addObserver(userConfigObserver, loop)

                addTransportObserver()
            }
            is DatecsReader.State.Connecting, is DatecsReader.State.UpdateReconnecting -> {
                // Connecting or update-reconnecting is only allowed from DeepSleep,
                // AttachedToTransport or UpdateApplying. Any other previous state throws.
                if (
                    old !is DatecsReader.State.DeepSleep && old !is DatecsReader.State.AttachedToTransport && old !is DatecsReader.State.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                val isUpdatingReader = state is DatecsReader.State.UpdateReconnecting

                // For example, UpdateReconnecting reached from UpdateApplying calls
                // connectToTransport(true), and Connecting reached from AttachedToTransport calls
                // it with false.
                connectToTransport(isUpdatingReader)
            }
            is DatecsReader.State.ConfigurationStarting -> {
                // Sent on every entry, with no repeat check, and logged with the screen id.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.ConfiguringReader.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.ConfiguringReader.id} screen")
            }
            is DatecsReader.State.Unknown -> when (old) {
                is DatecsReader.State.VerifyKey -> setTransportEncryption(old.encryption)
                else -> Unit
            }
            is DatecsReader.State.VerifyKey -> sendCommandToTransport(
                DatecsReaderCommand.VerifyKey(
                    kcv = state.encryption.kcv
                ).toCroneCommand(sequence.nextValue())
            )

            is DatecsReader.State.Resetting -> {
                // The reset command is handed to the transport before the disconnect is posted.
                // The disconnect carries the Restarting reason.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 256).build()
                )
                post(Action.DisconnectTransport(ReaderDisconnectionReason.Restarting))
            }
            is DatecsReader.State.ConfigurationFailing -> {
                // Shows the confirmation status screen on every entry into ConfigurationFailing.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.ConfirmationStatus.id))
                        .build()
                )
            }
            is DatecsReader.State.AwaitingAwake -> wakeUpReader(state.wakeUpChain)
            is DatecsReader.State.FetchingBatteryStats -> {
                // Requests reader info through the manager command set, converted with a new
                // sequence value.
                sendCommandToTransport(
                    ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue(), true)
                )
            }
            is DatecsReader.State.FetchingCardPresenceStats -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 258).build()
                )
            }
            is DatecsReader.State.SwitchingToReady -> {
                // The Hello screen is shown only when entering from another state. Later updates
                // while in SwitchingToReady send nothing.
                val isStarting = old is DatecsReader.State.SwitchingToReady

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                // The waiting-for-amount screen is shown once on entry, as with SwitchingToReady.
                val isStarting = old is DatecsReader.State.SwitchingToWaitingForAmount

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.WaitingForAmount.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.WaitingForAmount.id} screen")
                }
            }
            is DatecsReader.State.TransactionFetchingCardState -> {
                // The card state query goes out once on entry. Staying in the state does not poll
                // again.
                val isStarting = old is DatecsReader.State.TransactionFetchingCardState

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 258).build()
                    )
                }
            }
            is DatecsReader.State.WaitingForGratuity -> {
                // Entering from WaitingForGratuity or ShowingTippingAmountError sends nothing, so
                // coming back from a tipping amount error does not resend the prompt. Any other
                // entry needs state.command and throws an AssertionError when it is null.
                when (old) {
                    is DatecsReader.State.WaitingForGratuity,
                    is DatecsReader.State.ShowingTippingAmountError -> Unit
                    else -> sendCommandToTransport(
                        state.command
                            ?: throw AssertionError("In app tipping not implemented for reader")
                    )
                }
            }
            is DatecsReader.State.CancelingGratuity -> {
                // The gratuity cancel command is sent once, when the state is first entered.
                val isStarting = old is DatecsReader.State.CancelingGratuity

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1030).build()
                    )
                }
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                when (old) {
                    is DatecsReader.State.ShowingGratuityErrorMessage -> Unit
                    else -> {
                        // readerPrompt must be non-null here. A null prompt throws when this state
                        // is entered from any other state.
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1289)
                                .data(buildDisplayPromptPayload(state.readerPrompt!!))
                                .build()
                        )
                    }
                }
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                when (old) {
                    is DatecsReader.State.ShowingWaitingForInstallmentMessage -> Unit
                    else -> {
                        // The installment wait is displayed with the Hello screen, sent once on
                        // entry.
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1296)
                                .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                                .build()
                        )
                    }
                }
            }
            is DatecsReader.State.TransactionInitializing -> {
                // state.command is sent as it is, with no new sequence value. The auth batch
                // command below, by contrast, is converted with a new sequence value.
                when (old) {
                    is DatecsReader.State.TransactionInitializing -> Unit
                    else -> sendCommandToTransport(state.command)
                }
            }
            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                when (old) {
                    is DatecsReader.State.TransactionAuthBatchWaiting -> Unit
                    else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Both app-cancel states share this branch. The repeat check looks only for
                // PinEntranceCanceledByApp as the previous state.
                val isCanceled = old is DatecsReader.State.PinEntranceCanceledByApp

                if (!isCanceled) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027)
                            .build()
                    )
                }
            }

            is DatecsReader.State.SignatureCollecting -> {
                // Shown on every entry into SignatureCollecting, with no repeat check.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.PleaseSign.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PleaseSign} screen")
            }
            is DatecsReader.State.WaitingCardStatus -> {
                // Card status is requested once on entry into WaitingCardStatus.
                when (old) {
                    is DatecsReader.State.WaitingCardStatus -> Unit
                    else -> {
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 258).build()
                        )
                    }
                }
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                when (old) {
                    is DatecsReader.State.ShowingRemoveCardMessage -> Unit
                    else -> {
                        // Elvis binds tighter than the comparison, so tipping is true only for a
                        // GratuityInfo.Value whose amount is above zero. An amount of 150 picks
                        // RemoveCard, while 0, a null amount or any other gratuity kind picks
                        // ApprovedRemoveCard.
                        val isTipping = (state.transaction.gratuity as? GratuityInfo.Value)?.amount
                            ?: 0L > 0L
                        val text = when {
                            isTipping -> ReaderScreen.RemoveCard
                            else -> ReaderScreen.ApprovedRemoveCard
                        }.id
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1296)
                                .data(buildDisplayScreenCommand(text))
                                .build()
                        )
                        logger.d("Displaying $text screen")
                    }
                }
            }
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> {
                // Sent once on entry. Later updates inside the state are ignored.
                when (old) {
                    is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> Unit
                    else -> {
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1296)
                                .data(buildDisplayScreenCommand(ReaderScreen.ApprovedThankYouWithTip.id))
                                .build()
                        )
                        logger.d("Displaying ${ReaderScreen.ApprovedThankYouWithTip.id} screen")
                    }
                }
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                // Uses the same tip test as above. This state has no repeat check, so its screen
                // is sent on every transition into it.
                val hasTipDetails =
                    (state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L > 0L
                val screen = when {
                    hasTipDetails -> ReaderScreen.ApprovedThankYouWithTip
                    else -> ReaderScreen.ApprovedThankYou
                }

                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                // Chooses screens the same way as DisplayApprovedMessage and also resends on every
                // transition.
                val hasTipDetails =
                    (state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L > 0L
                val screen = when {
                    hasTipDetails -> ReaderScreen.ApprovedThankYouWithTip
                    else -> ReaderScreen.ApprovedThankYou
                }

                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                // The payment cancelled screen is sent on every entry, with no repeat check.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.PaymentCancelled.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PaymentCancelled.id} screen")
            }
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold,
            -> when (old) {
                is DatecsReader.State.TransactionAuthBatch -> old.events.map {
                    // Events gathered by the previous batch or standby state are posted in their
                    // stored order as responses with a null first argument. Arriving from any
                    // other state posts nothing.
                    Action.Response(null, it)
                }.forEach(::post)
                is DatecsReader.State.TransactionAuthBatchStandby -> old.events.map {
                    Action.Response(null, it)
                }.forEach(::post)
                else -> Unit
            }
            is DatecsReader.State.TransactionCanceling -> {
                // The transaction cancel command is sent once on entry. Repeated
                // TransactionCanceling states do not resend it.
                val isCanceling = old is DatecsReader.State.TransactionCanceling

                if (!isCanceling) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027)
                            .build()
                    )
                }
            }
            is DatecsReader.State.TransactionCancelingNoUI -> {
                // Sent once on entry into TransactionCancelingNoUI.
                val isCanceling = old is DatecsReader.State.TransactionCancelingNoUI

                if (!isCanceling) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1034).build()
                    )
                }
            }
            is DatecsReader.State.TransactionCanceled -> {
                when (old) {
                    is DatecsReader.State.TransactionCanceling -> {
                        // The canceling state's completion event, if it has one, is posted once
                        // the cancel is done. A null event posts nothing, as does arriving from
                        // any other state.
                        old.completeEvent?.let { post(Action.Response(null, it)) }
                    }
                    is DatecsReader.State.TransactionCancelingNoUI -> {
                        old.completeEvent?.let { post(Action.Response(null, it)) }
                    }
                    else -> Unit
                }
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                // Like SwitchingToReady, the Hello screen is shown only on first entry into
                // updating.
                val isStarting = old is DatecsReader.State.SwitchingToUpdating
                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.UpdateBatching -> {
                // Each update batch command is converted with a new sequence value, only on entry.
                when (old) {
                    is DatecsReader.State.UpdateBatching -> Unit
                    else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.UpdateRebooting -> {
                // The reboot command is sent once on entry, converted with a new sequence value.
                when (old) {
                    is DatecsReader.State.UpdateRebooting -> Unit
                    else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // Reaching a detached state forces a disconnect with UnexpectedReaderState, posted
                // once on entry.
                when (old) {
                    is DatecsReader.State.TransactionCompletedDetachedFromReader -> Unit
                    else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
                }
            }
            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                // Same as the completed case: one disconnect is posted on entry, and repeats are
                // ignored.
                when (old) {
                    is DatecsReader.State.TransactionFailedDetachedFromReader -> Unit
                    else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
                }
            }
            is ReaderState.Disconnecting -> disconnectFromTransport(state.reason)
            is ReaderState.Disconnected -> userConfigState.removeObserver(userConfigObserver)
            is DatecsReader.State.TransactionAuthOfflineAuthFinishing -> {
                // Sent on every entry into offline auth finishing, with no repeat check.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1032).build()
                )
            }
            else -> Unit
        }
    }
}
