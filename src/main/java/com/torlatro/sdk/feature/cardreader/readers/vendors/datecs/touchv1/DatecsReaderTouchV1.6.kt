/*
 * Drives a touch reader by turning each reader state change into a command for the transport or an
 * action posted back to the reader. mutate receives the old and the new state. For most states it
 * builds a command with CommandBuilder or toCroneCommand, stamps it with the next value from
 * sequence, and hands it to transport. Transport state comes back through transportObserver, which
 * is added when the reader attaches and removed on Disconnected or Invalid, and is turned into
 * Connect or TransportDisconnected actions. Many branches return early when the old state has the
 * same type, so re-entering a state neither resends nor uses up a sequence number.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Holds no state of its own beyond its collaborators; the current state lives with the caller of
 * mutate, and sequence is shared by every command built here, so numbers rise across all state
 * branches in the order commands are sent.
 */
class DatecsReaderTouchV1(
    private val loop: EventsLoop,
    private val transport: ReaderTouchV1Transport,
    private val sequence: SequenceNumberImpl
) : DatecsReader, ReaderWithAccessibilitySupport {

    // Turns transport state changes into reader actions
    private val transportObserver = object : StateObserver<ReaderTouchV1Transport.State> {
        override fun onNext(state: ReaderTouchV1Transport.State) {
            // Only Connected and Disconnected produce an action; every other transport state is
            // ignored.
            when (state) {
                is ReaderTouchV1Transport.State.Connected -> post(Action.Connect)
                is ReaderTouchV1Transport.State.Disconnected -> post(Action.TransportDisconnected)
                else -> {}
            }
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
                // This is the only send given a third argument, 10L, together with false.
                transport.command(ReaderTouchV1Transport.Command.Send(command, false, 10L))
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

}
