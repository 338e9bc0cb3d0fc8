/*
 * Turns each reader state change into its side effects on the Datecs Touch V2 reader: commands
 * sent over the transport, actions posted back to the reader, or attaching and detaching the
 * transport observer. The caller passes mutate both the previous state and the new one. Most
 * branches return early when the old state has the same type, so a command goes out once on
 * entering a state rather than on every re-emission. Commands built here with CommandBuilder or
 * toCroneCommand each take a fresh value from the reader's sequence as their repetition count.
 * Some transitions are checked and throw AssertionError when not allowed, and the batch-done and
 * canceled states replay events held by the old state as Action.Response posts.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Keeps no state between calls beyond the reader reference and a logger, so whether a command is
 * resent depends only on the old and new states passed to mutate.
 */
@Suppress("LargeClass", "MagicNumber", "TooManyFunctions")
internal class DatecsReaderTouchV2SideEffects(private val reader: DatecsReaderTouchV2) {

    /**
     * This is a getter, not a stored field: each access reads reader.sequence anew, so every
     * nextValue() call below goes to the sequence the reader holds at that moment rather than to a
     * copy taken at construction.
     */
    private val sequence get() = reader.sequence
    private val logger = Log.DatecsReaderTouchV2

    /**
     * Runs the effect for entering state, given the state it came from. When old is null no
     * same-type guard matches: a null old with ResetState sends the reset command, while a null
     * old with Connecting falls into the else branch and throws. Branches without a guard, such as
     * FetchingBatteryStats or Disconnecting, repeat their effect on every call, even when old and
     * state have the same type.
     */
    fun mutate(old: ReaderState?, state: ReaderState) {
        when (state) {
            // This state is matched by equality rather than by a type check. Entering it straight
            // from itself throws. Any other previous state, null included, starts observing the
            // transport, and the Disconnected and Invalid branch later undoes that.
            DatecsReader.State.AttachedToTransport -> {
                if (old is DatecsReader.State.AttachedToTransport) {
                    throw AssertionError("The state transition is not allowed")
                }
                reader.attachTransportObserver()
            }
            is DatecsReader.State.UpdateReconnecting,
            is DatecsReader.State.Connecting -> {
                // Connect is sent only when coming from AttachedToTransport or UpdateApplying. For
                // example, UpdateApplying to UpdateReconnecting sends Connect, while Connecting to
                // Connecting, or null to Connecting, throws.
                when (old) {
                    is DatecsReader.State.AttachedToTransport,
                    is DatecsReader.State.UpdateApplying -> {
                        reader.sendToTransport(ReaderTouchV2Transport.Command.Connect)
                    }
                    else -> throw AssertionError("The state transition is not allowed")
                }
            }
            is DatecsReader.State.ResetState -> {
                // This is sent once per entry into ResetState. The 0x403 code has the same value
                // that the PinEntranceCanceledByApp and TransactionCanceling branches send.
                if (old !is DatecsReader.State.ResetState) {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x403,
                                repetitionCount = sequence.nextValue()
                            ).build()))
                }
            }
            is DatecsReader.State.FetchingBatteryStats -> {
                // There is no same-state guard, so each call with this state sends GetInfo again
                // with a new repetition count, even right after an earlier FetchingBatteryStats.
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
                    )
                )
            }
            is DatecsReader.State.FetchingCardPresenceStats -> {
                // This branch is also unguarded. The same 0x0102 code is sent by
                // TransactionFetchingCardState and WaitingCardStatus, which do guard against
                // repeats.
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0102,
                            repetitionCount = sequence.nextValue()
                        ).build()
                    )
                )
            }
            is DatecsReader.State.SwitchingToReady -> {
                // Returning when the old state is already SwitchingToReady keeps the display
                // command from being resent on re-emission. If SwitchingToReady with message A is
                // followed by SwitchingToReady with message B, only A reaches the reader. The same
                // early-return shape recurs in many branches below.
                if (old is DatecsReader.State.SwitchingToReady) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0501,
                                repetitionCount = sequence.nextValue()
                            )
                                .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                                .build()
                        )
                    )
                }
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                // As with SwitchingToReady, only the first of several consecutive
                // SwitchingToWaitingForAmount states puts its message on the reader.
                if (old is DatecsReader.State.SwitchingToWaitingForAmount) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0501,
                                repetitionCount = sequence.nextValue()
                            )
                                .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                                .build()
                        )
                    )
                }
            }
            is DatecsReader.State.TransactionFetchingCardState -> {
                // Card state is queried with 0x0102 only on the first entry, and later
                // re-emissions of TransactionFetchingCardState send nothing.
                if (old is DatecsReader.State.TransactionFetchingCardState) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0102,
                                repetitionCount = sequence.nextValue()
                            ).build()
                        )
                    )
                }
            }
            is DatecsReader.State.ConfigurationStarting -> {
                // ConfigurationStarting, ConfigurationFailing and SignatureCollecting have no
                // guard. Each call resends the 0x0501 command with the state's current message and
                // a new repetition count.
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0501,
                            repetitionCount = sequence.nextValue()
                        )
                            .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.ConfigurationFailing -> {
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0501,
                            repetitionCount = sequence.nextValue()
                        )
                            .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.SignatureCollecting -> {
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0501,
                            repetitionCount = sequence.nextValue()
                        )
                            .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.WaitingForGratuity -> {
                // The command comes ready-made from the state and is sent without taking a
                // sequence value. A null command sends nothing, and this is the only branch that
                // passes false as the second Send argument.
                if (old !is DatecsReader.State.WaitingForGratuity) {
                    state.command?.run { reader.sendToTransport(ReaderTouchV2Transport.Command.Send(this, false)) }
                }
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (old is DatecsReader.State.ShowingGratuityErrorMessage) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0501,
                                repetitionCount = sequence.nextValue()
                            )
                                .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                                .build()
                        )
                    )
                }
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (old is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0501,
                                repetitionCount = sequence.nextValue()
                            )
                                .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                                .build()
                        )
                    )
                }
            }
            is DatecsReader.State.TransactionInitializing -> {
                if (old is DatecsReader.State.TransactionInitializing) {
                    return
                } else {
                    // state.command is sent as given, without a new repetition count from
                    // sequence, and the same holds for SelectingPaymentApp.
                    reader.sendToTransport(ReaderTouchV2Transport.Command.Send(state.command))
                }
            }
            is DatecsReader.State.SelectingPaymentApp -> {
                if (old is DatecsReader.State.SelectingPaymentApp) {
                    return
                } else {
                    reader.sendToTransport(ReaderTouchV2Transport.Command.Send(state.command))
                }
            }
            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (old is DatecsReader.State.TransactionAuthBatchWaiting) {
                    return
                } else {
                    // Unlike in TransactionInitializing, the state's command goes through
                    // toCroneCommand here, which gives it the next sequence value.
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            state.command.toCroneCommand(repetitionCount = sequence.nextValue())
                        )
                    )
                }
            }
            is DatecsReader.State.TransactionAuthOfflineAuthFinishing -> {
                // This branch is unguarded, so every call with TransactionAuthOfflineAuthFinishing
                // sends 0x0408 again.
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0408,
                            repetitionCount = sequence.nextValue()
                        ).build()
                    )
                )
            }
            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Both cancel states share one branch and send 0x0403 on every call, without
                // checking the previous state.
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0403,
                            repetitionCount = sequence.nextValue()
                        ).build()
                    )
                )
            }
            is DatecsReader.State.WaitingCardStatus -> {
                if (old is DatecsReader.State.WaitingCardStatus) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0102,
                                repetitionCount = sequence.nextValue()
                            ).build()
                        )
                    )
                }
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                // The state's command is converted with a fresh sequence value and sent once per
                // entry.
                if (old is DatecsReader.State.ShowingRemoveCardMessage) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            state.command.toCroneCommand(repetitionCount = sequence.nextValue())
                        )
                    )
                }
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                // DisplayApprovedMessage, ShowingPaymentCanceledMessage and ShowingThankYouMessage
                // send the 0x0501 command with state.message on every call, with no same-state
                // guard.
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0501,
                            repetitionCount = sequence.nextValue()
                        )
                            .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0501,
                            repetitionCount = sequence.nextValue()
                        )
                            .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                reader.sendToTransport(
                    ReaderTouchV2Transport.Command.Send(
                        CommandBuilder(
                            commandCodeId = 0x0501,
                            repetitionCount = sequence.nextValue()
                        )
                            .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Only leaving TransactionAuthBatch or TransactionAuthBatchStandby has an effect.
                // Each event buffered in the old state is posted to the reader in list order as a
                // Response with no request, so three buffered events give three posts. Entering
                // from any other state, including one of these three, posts nothing.
                when (old) {
                    is DatecsReader.State.TransactionAuthBatch -> {
                        old.events
                            .map { event -> Action.Response(request = null, response = event) }
                            .forEach { reader.post(it) }
                    }
                    is DatecsReader.State.TransactionAuthBatchStandby -> {
                        old.events
                            .map { event -> Action.Response(request = null, response = event) }
                            .forEach { reader.post(it) }
                    }
                    else -> return
                }
            }
            is DatecsReader.State.TransactionCanceling -> {
                // Canceling sends 0x0403 here, while TransactionCancelingNoUI sends 0x040A, and
                // each is sent once per entry.
                if (old is DatecsReader.State.TransactionCanceling) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0403,
                                repetitionCount = sequence.nextValue()
                            ).build()
                        )
                    )
                }
            }
            is DatecsReader.State.TransactionCancelingNoUI -> {
                if (old is DatecsReader.State.TransactionCancelingNoUI) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x040A,
                                repetitionCount = sequence.nextValue()
                            ).build()
                        )
                    )
                }
            }
            is DatecsReader.State.TransactionCanceled -> {
                // This posts the completion event held by the canceling state that came before, if
                // there is one. A null completeEvent means nothing is posted, and arriving from
                // any other state posts nothing.
                when (old) {
                    is DatecsReader.State.TransactionCanceling -> {
                        return old.completeEvent?.let { event ->
                            reader.post(Action.Response(request = null, response = event))
                        } ?: Unit
                    }
                    is DatecsReader.State.TransactionCancelingNoUI -> {
                        return old.completeEvent?.let { event ->
                            reader.post(Action.Response(request = null, response = event))
                        } ?: Unit
                    }
                    else -> return
                }
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                if (old is DatecsReader.State.SwitchingToUpdating) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            CommandBuilder(
                                commandCodeId = 0x0501,
                                repetitionCount = sequence.nextValue()
                            )
                                .data(buildDisplayTextPayload(message = state.message, alignment = 3))
                                .build()
                        )
                    )
                }
            }
            is DatecsReader.State.UpdateBatching -> {
                if (old is DatecsReader.State.UpdateBatching) {
                    return
                } else {
                    // This is the only send in this method that sets a timeout, here 10 s.
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            state.command.toCroneCommand(repetitionCount = sequence.nextValue()),
                            timeout = 10
                        )
                    )
                }
            }
            is DatecsReader.State.UpdateRebooting -> {
                // The state's command is sent once per entry, with a fresh repetition count and no
                // explicit timeout.
                if (old is DatecsReader.State.UpdateRebooting) {
                    return
                } else {
                    reader.sendToTransport(
                        ReaderTouchV2Transport.Command.Send(
                            state.command.toCroneCommand(repetitionCount = sequence.nextValue())
                        )
                    )
                }
            }
            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // Nothing goes to the transport here. Instead, TransportDisconnected is posted
                // back to the reader once per entry into either detached state.
                if (old is DatecsReader.State.TransactionCompletedDetachedFromReader) {
                    return
                } else {
                    reader.post(Action.TransportDisconnected)
                }
            }
            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                if (old is DatecsReader.State.TransactionFailedDetachedFromReader) {
                    return
                } else {
                    reader.post(Action.TransportDisconnected)
                }
            }
            is ReaderState.Disconnecting -> {
                // This branch is unguarded, so each call sends Disconnect, whatever the previous
                // state was.
                reader.sendToTransport(ReaderTouchV2Transport.Command.Disconnect)
            }
            is ReaderState.Disconnected,
            is ReaderState.Invalid -> {
                // This removes the observer added on AttachedToTransport, and it runs on every
                // call with these states, repeats included.
                reader.detachTransportObserver()
            }
            else -> Unit
        }
    }
}
