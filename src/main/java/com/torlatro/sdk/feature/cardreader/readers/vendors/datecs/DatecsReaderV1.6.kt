/*
 * Drives one card reader's connection and transaction flow over a V1 transport by turning reader
 * state changes into transport commands and turning transport state changes back into reader
 * states. The transport observer reacts to each transport state according to the reader's current
 * state: it reconnects, retries a connection, or moves to a follow-up state, some of which carry
 * callbacks that post actions later. mutate runs when the reader state changes. It sends the
 * command that belongs to the new state, usually guarded so that re-entering the same state type
 * sends nothing. The observer is registered when the reader reaches AttachedToTransport and
 * removed when it reaches Disconnected or Invalid, so transport events only arrive between those
 * two points.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Reader bound to one peripheral and one transport. Every command built here takes its number from
 * the shared sequence, and defaultTtl is used only when a transaction command is rebuilt after
 * reconnecting. name and peripheral are passed unchanged in every Connect command.
 */
class DatecsReaderV1 internal constructor(

    private val peripheral: Peripheral,
    private val defaultTtl: Bytes,
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderV1Transport,
    private val sequence: SequenceNumberImpl,
) : DatecsReader {

    /**
     * Dispatches in two steps: first on the kind of transport state, then on the reader's current
     * state. Combinations the reader does not expect for DetachedFromPeripheral, Connected or
     * Connecting throw AssertionError rather than being ignored, so a new reader state must be
     * added to these tables before it can coexist with a live transport.
     */
    private val transportObserver = StateObserver<ReaderV1Transport.State> { _, state ->
        when (state) {
            is ReaderV1Transport.State.DetachedFromPeripheral ->
                when (val currentState = this.state.value) {
                    is DatecsReader.State.AttachedToTransport ->
                        when (currentState.status) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted ->
                                reconnect(currentState)

                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                connect()

                            else -> Unit
                        }

                    is DatecsReader.State.ConfigurationProcessing ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted ->
                                reconnect(currentState.reader)

                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                connect()

                            else -> Unit
                        }
                    is DatecsReader.State.ConfigurationReconnecting ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted,
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed -> Unit
                            // in all of these cases, we can assume that we already sending
                            // Transport Connect command

                            else -> Unit
                        }

                    is DatecsReader.State.UpdateRebooting ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted ->
                                reconnect(updateFirmware = true)  // TODO what about cmd (skip or retry)

                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                connect()

                            else -> Unit
                        }

                    is DatecsReader.State.Processing ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted ->
                                reconnect()

                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                this.state.value = DatecsReader.State.TransactionFailedDetachedFromReader(currentState.info) {
                                    // This callback is stored in the failed state and runs only
                                    // when that state invokes it; it then reports the lost
                                    // transport as an action through the reader's own post queue.
                                    post(Action.TransportDisconnected)
                                }

                            else -> Unit
                        }

                    is DatecsReader.State.ProcessingTapping ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                this.state.value = DatecsReader.State.TransactionFailedDetachedFromReader(currentState.info) {
                                    // While tapping, only a hard ConnectionFailed ends the
                                    // transaction; OutOfRange and Timeouted are ignored here,
                                    // unlike in Processing.
                                    post(Action.TransportDisconnected)
                                }

                            else -> Unit
                        }

                    is DatecsReader.State.ProcessingFastTapping ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                this.state.value = DatecsReader.State.TransactionFailedDetachedFromReader(currentState.info) {
                                    // Fast tapping handles detachment the same way as tapping:
                                    // only ConnectionFailed fails the transaction, and the other
                                    // detach kinds leave the state unchanged.
                                    post(Action.TransportDisconnected)
                                }

                            else -> Unit
                        }

                    is DatecsReader.State.TransactionCanceling ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed -> {
                                // The transaction info is captured before the state changes, so
                                // both nested callbacks below still see it after currentState has
                                // been replaced.
                                val info = currentState.info

                                // Builds a chain of callbacks: when the reconnecting state invokes
                                // its callback, the reader moves to TransactionCanceled, and when
                                // that state invokes its own callback, TransportDisconnected is
                                // posted.
                                val reconnect = DatecsReader.State.TransactionReconnecting(
                                    info
                                ) {
                                    // Because the old state here is not TransactionCanceling,
                                    // mutate's TransactionCanceled branch posts no completion
                                    // response for this path.
                                    this.state.value = DatecsReader.State.TransactionCanceled(
                                        info
                                    ) {
                                        // This is the last step of the cancel-after-failure chain,
                                        // and the only place on this path that reports the lost
                                        // transport.
                                        post(Action.TransportDisconnected)
                                    }
                                }

                                // connect receives the prepared reconnecting state instead of
                                // setting a new state directly, so a cancel that was in progress
                                // when the link dropped finishes through a fresh connection.
                                connect(reconnect)
                            }

                            else -> Unit
                        }

                    is DatecsReader.State.ProcessingAuth ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted ->
                                reconnect(currentState)

                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed -> {
                                // During authorisation, a hard connection failure ends the
                                // transaction, while OutOfRange and Timeouted above keep it by
                                // reconnecting with the full current state.
                                this.state.value = DatecsReader.State.TransactionFailedDetachedFromReader(currentState.info) {
                                    // Like the other failure callbacks, this one runs only when
                                    // the failed state triggers it.
                                    post(Action.TransportDisconnected)
                                }
                            }

                            else -> Unit
                        }
                    is DatecsReader.State.TransactionAuthStandby ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted,
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                reconnect(currentState.reader)

                            else -> Unit
                        }
                    is DatecsReader.State.TransactionReconnecting ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted,
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed -> Unit
                            // in all of these cases, we can  assuming that we already sending
                            // Transport Connect command

                            else -> Unit

                        }
                    is DatecsReader.State.TransactionAuthBatchWaiting ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted,
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed -> {
                                // Every detach kind reconnects with the pending events. When the
                                // transport reports Connected again, the Connected branch below
                                // resumes the batch with the same list; for example, three waiting
                                // events become a TransactionAuthBatch holding those same three.
                                reconnect(currentState.events)
                            }

                            else -> Unit
                        }
                    is DatecsReader.State.TransactionAuthBatch ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted ->
                                reconnect(currentState.events)

                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                this.state.value = DatecsReader.State.TransactionProcessKeepSign(
                                    currentState.events.size
                                ) {
                                    // Only the number of events is carried into the keep-sign
                                    // state: a batch of 3 events yields
                                    // TransactionProcessKeepSign(3). The callback asks the reader
                                    // to keep the signature by posting KeepSign.
                                    post(DatecsReader.Action.KeepSign)
                                }

                            else -> Unit
                        }
                    is DatecsReader.State.TransactionAuthBatchStandby ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted ->
                                reconnect()

                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                this.state.value = DatecsReader.State.TransactionProcessKeepSign(
                                    currentState.events.size
                                ) {
                                    // Same fallback as TransactionAuthBatch: on a hard failure the
                                    // standby batch is reduced to its event count, and KeepSign is
                                    // posted when the state calls back.
                                    post(DatecsReader.Action.KeepSign)
                                }

                            else -> Unit
                        }
                    is DatecsReader.State.ConfigurationConnecting ->
                        when (state) {
                            is ReaderV1Transport.State.DetachedFromPeripheral.OutOfRange,
                            is ReaderV1Transport.State.DetachedFromPeripheral.Timeouted,
                            is ReaderV1Transport.State.DetachedFromPeripheral.ConnectionFailed ->
                                reconnect(currentState.reader)

                            else -> Unit
                        }

                    is DatecsReader.State.TransactionCompletedDetachedFromReader,
                    is DatecsReader.State.TransactionFailedDetachedFromReader,
                    is DatecsReader.State.AttachedToTransport -> Unit

                    else -> throw AssertionError("The state is not allowed $currentState")
                }

            is ReaderV1Transport.State.Connected ->
                when (val currentState = this.state.value) {
                    is DatecsReader.State.AttachedToTransport -> {
                        // The first successful connection after attaching moves the reader to
                        // waiting for card presence, keeping the same info.
                        this.state.value = DatecsReader.State.WaitingCardPresence(currentState.info)
                    }

                    is DatecsReader.State.TransactionReconnecting -> {
                        // After a reconnect during a transaction, the reader first asks the card's
                        // state. Entering TransactionFetchingCardState from another state makes
                        // mutate send the card-state query.
                        this.state.value = DatecsReader.State.TransactionFetchingCardState.Out(
                            currentState.info
                        )
                    }

                    is DatecsReader.State.TransactionAuthBatchWaiting -> {
                        // Info is read before the state is replaced so the new batch state can be
                        // built from it.
                        val info = currentState.info

                        // Resumes the authorisation batch with the events kept while waiting. Its
                        // callback posts KeepSign, which matches the fallback used when the batch
                        // later loses the connection.
                        this.state.value = DatecsReader.State.TransactionAuthBatch(
                            info,
                            currentState.events
                        ) {
                            // KeepSign is posted only when the batch state invokes this callback,
                            // not at the moment of the transition.
                            post(DatecsReader.Action.KeepSign)
                        }
                    }

                    is DatecsReader.State.TransactionUserWaitingBarcode,
                    is DatecsReader.State.TransactionUserWaitingCard -> {
                        // Both waiting states hold the same info, so one branch serves either one.
                        val info = currentState.info

                        // The transaction command is rebuilt at this point, with defaultTtl and a
                        // fresh sequence number taken from the shared sequence. Entering
                        // TransactionInitializing makes mutate send it, unless the reader was
                        // already in TransactionInitializing.
                        this.state.value = DatecsReader.State.TransactionInitializing(
                            info,
                            info.buildCommand(defaultTtl, sequence)
                        )
                    }

                    is DatecsReader.State.UpdateApplying ->
                        DatecsReader.State.UpdateBatching(currentState.info, currentState.message) {
                            this.state.value = DatecsReader.State.UpdateRebooting(currentState.info)
                        }

                    is DatecsReader.State.ConfigurationProcessing -> {
                        // Once configuration has reconnected, the transport is told to disconnect
                        // straight away; the reader state itself is left unchanged here.
                        transport.command(
                            ReaderV1Transport.Command.Disconnect
                        )
                    }

                    else -> {
                        throw AssertionError("The state is not allowed $currentState")
                    }
                }

            is ReaderV1Transport.State.ConnectionFailed -> {
                // A transport ConnectionFailed counts only while the reader is just attached; in
                // every other reader state it is ignored, because the detach branches above cover
                // those flows.
                when (this.state.value) {
                    is DatecsReader.State.AttachedToTransport -> {
                        // The failure is reported as an action, not as a direct state change, so
                        // the reader's own action handling decides what comes next.
                        post(Action.TransportDisconnected)
                    }

                    else -> Unit
                }
            }

            is ReaderV1Transport.State.Connecting ->
                when (this.state.value) {
                    is DatecsReader.State.AttachedToTransport,
                    is DatecsReader.State.ConfigurationConnecting,
                    is DatecsReader.State.ConfigurationProcessing -> Unit

                    else -> throw AssertionError("The state is not allowed $this")
                }

            is ReaderV1Transport.State.Disconnected,
            is ReaderV1Transport.State.Disconnecting -> Unit

            is ReaderV1Transport.State.Invalid -> {
                // TODO Remove self from maps
            }

            is ReaderV1Transport.State.Connectable.Available -> Unit // Always available
        }
    }

    /**
     * Called with the previous and new reader state; it performs the side effect the new state
     * needs, mostly sending one transport command. Most branches compare old against the same type
     * and do nothing on a repeat, so re-emitting a state does not resend its command or use up a
     * sequence number. For example, SwitchingToReady followed by SwitchingToReady sends one
     * display command in total.
     */
    override fun mutate(old: ReaderState?, state: ReaderState): Unit =
        state.run {
            // run makes the new state the receiver, so message, command and events in the branches
            // below belong to the new state. Inside the also blocks, the lambda parameter command
            // shadows the state's property.
            when (this) {
                is DatecsReader.State.UpdateReconnecting -> {
                    // Connect is sent only when coming from AttachedToTransport or UpdateApplying;
                    // any other previous state throws, so a reconnect during an update cannot
                    // start from the middle of another flow.
                    when (old) {
                        is DatecsReader.State.AttachedToTransport,
                        is DatecsReader.State.UpdateApplying -> transport.command(
                            ReaderV1Transport.Command.Connect(name, peripheral)
                        )

                        else -> throw AssertionError("The state transition is not allowed")
                    }
                }

                is DatecsReader.State.AttachedToTransport -> {
                    // The transport observer is registered exactly once, on first entry, together
                    // with the events loop. Re-entering AttachedToTransport from itself throws,
                    // which prevents a second registration that would double every transport
                    // callback.
                    when (old) {
                        is DatecsReader.State.AttachedToTransport -> throw AssertionError("The state transition is not allowed")
                        else -> transport.state.addObserver(transportObserver, loop)
                    }
                }

                is DatecsReader.State.Connecting -> {
                    // Uses the same previous-state rule as UpdateReconnecting: Connect is sent
                    // only from AttachedToTransport or UpdateApplying, and any other previous
                    // state throws.
                    when (old) {
                        is DatecsReader.State.AttachedToTransport,
                        is DatecsReader.State.UpdateApplying -> transport.command(
                            ReaderV1Transport.Command.Connect(name, peripheral)
                        )

                        else -> throw AssertionError("The state transition is not allowed")
                    }
                }

                is DatecsReader.State.FetchingBatteryStats ->
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
                        )
                    )

                is DatecsReader.State.FetchingCardPresenceStats -> {
                    // The card presence query takes code 258 and no payload. The same code is also
                    // used for TransactionFetchingCardState and WaitingCardStatus. It has no
                    // old-state guard, so each entry sends a new query.
                    val croneCommand = CommandBuilder(sequence.nextValue(), 258)
                        .build()
                    // The command is built and numbered before it is queued, so sequence numbers
                    // follow the order in which commands are sent.
                    transport.command(
                        ReaderV1Transport.Command.Send(croneCommand)
                    )
                }

                is DatecsReader.State.SwitchingToReady ->
                    when (old) {
                        is DatecsReader.State.SwitchingToReady -> Unit

                        else -> {
                            // Text shown on the reader is built from the new state's message with
                            // alignment 3 and sent under code 1281. nextValue is called only in
                            // this branch, so a repeated SwitchingToReady uses no number.
                            val croneCommand =
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(
                                        buildDisplayTextPayload(message, alignment = 3)
                                    ).build()

                            // Sent without the extra flag that the gratuity command passes, the
                            // same as every other Send here.
                            transport.command(
                                ReaderV1Transport.Command.Send(croneCommand)
                            )
                        }
                    }

                is DatecsReader.State.SwitchingToWaitingForAmount ->
                    when (old) {
                        is DatecsReader.State.SwitchingToWaitingForAmount -> Unit

                        else -> {
                            // Uses the same display command as SwitchingToReady, with this state's
                            // own message; a repeat of the state sends nothing.
                            val croneCommand =
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(
                                        buildDisplayTextPayload(message, alignment = 3)
                                    ).build()

                            // Queued only on first entry into this state type.
                            transport.command(
                                ReaderV1Transport.Command.Send(croneCommand)
                            )
                        }
                    }

                is DatecsReader.State.TransactionFetchingCardState ->
                    when (old) {
                        is DatecsReader.State.TransactionFetchingCardState -> {
                            // The card state query is already in flight, so a repeated fetching
                            // state must not send another query or use another sequence number.
                            Unit
                        }

                        else -> {
                            // This is the card state query that follows a reconnect (see the
                            // Connected branch); code 258 with no data.
                            val croneCommand = CommandBuilder(
                                sequence.nextValue(), 258
                            ).build()
                            // Sent once per entry into TransactionFetchingCardState, whichever
                            // subtype is entered.
                            transport.command(ReaderV1Transport.Command.Send(croneCommand))
                        }
                    }

                is DatecsReader.State.ConfigurationStarting -> {
                    // Configuration start shows its message with no old-state guard, so every
                    // entry, even a repeated one, sends the display command and uses a sequence
                    // number.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.ConfigurationFailing -> {
                    // Failure text for configuration is sent on every entry into
                    // ConfigurationFailing, built the same way as the start message.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.SignatureCollecting -> {
                    // The signature prompt is shown each time SignatureCollecting is entered, with
                    // no check on the previous state.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.WaitingForGratuity ->
                    when (old) {
                        is DatecsReader.State.WaitingForGratuity -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command ?: throw AssertionError("In app tipping not implemented for reader"),
                                false
                            )
                        )
                    }

                is DatecsReader.State.CancelingGratuity ->
                    when (old) {
                        is DatecsReader.State.CancelingGratuity -> Unit

                        else -> {
                            // Cancelling the tip sends code 1030 with no payload, once per entry
                            // into CancelingGratuity.
                            val croneCommand = CommandBuilder(sequence.nextValue(), 1030)
                                .build()
                            // A repeated CancelingGratuity sends nothing, so this command goes out
                            // only once per cancel.
                            transport.command(
                                ReaderV1Transport.Command.Send(croneCommand)
                            )
                        }
                    }

                is DatecsReader.State.ShowingGratuityErrorMessage ->
                    when (old) {
                        is DatecsReader.State.ShowingGratuityErrorMessage -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(buildDisplayTextPayload(message, alignment = 3))
                                    .build()
                            )
                        )
                    }

                is DatecsReader.State.ShowingWaitingForInstallmentMessage ->
                    when (old) {
                        is DatecsReader.State.ShowingWaitingForInstallmentMessage -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(buildDisplayTextPayload(message, alignment = 3))
                                    .build()
                            )
                        )
                    }

                is DatecsReader.State.TransactionInitializing ->
                    when (old) {
                        is DatecsReader.State.TransactionInitializing -> Unit

                        else -> transport.command(ReaderV1Transport.Command.Send(command))
                    }

                is DatecsReader.State.TransactionAuthBatchWaiting ->
                    when (old) {
                        is DatecsReader.State.TransactionAuthBatchWaiting -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.PinEntranceCanceledByApp,
                is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                    // Both app-side PIN cancellations send code 1027 with no payload on every
                    // entry. TransactionCanceling sends the same code, but only once.
                    val croneCommand = CommandBuilder(sequence.nextValue(), 1027)
                        .build()
                    // These states have no old-state guard, so moving between the two PIN cancel
                    // states sends the command again.
                    transport.command(ReaderV1Transport.Command.Send(croneCommand))
                }

                is DatecsReader.State.WaitingCardStatus ->
                    when (old) {
                        is DatecsReader.State.WaitingCardStatus -> Unit

                        else -> {
                            // Waiting for card status starts one card-state query (code 258) and
                            // does not query again while it stays in the same state.
                            val croneCommand =
                                CommandBuilder(sequence.nextValue(), 258)
                                    .build()
                            // The reply is expected to arrive through the transport and move the
                            // reader out of WaitingCardStatus.
                            transport.command(ReaderV1Transport.Command.Send(croneCommand))
                        }
                    }

                is DatecsReader.State.ShowingRemoveCardMessage ->
                    when (old) {
                        is DatecsReader.State.ShowingRemoveCardMessage -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.DisplayApprovedMessage -> {
                    // The approved message is shown on every entry, with no guard against a
                    // repeat.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                    // The cancelled message is sent each time the state is entered, in the same
                    // way as the approved message.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.ShowingThankYouMessage -> {
                    // The thank-you text is built and sent on every entry, and each entry uses a
                    // new sequence number.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.TransactionAuthBatchDone,
                is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
                is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold ->
                    when (old) {
                        is DatecsReader.State.TransactionAuthBatch ->
                            old.events.forEach { event ->
                                Action.Response(null, event).run(::post)
                            }

                        is DatecsReader.State.TransactionAuthBatchStandby ->
                            old.events.forEach { event ->
                                Action.Response(null, event).run(::post)
                            }

                        else -> Unit
                    }

                is DatecsReader.State.TransactionCanceling ->
                    when (old) {
                        is DatecsReader.State.TransactionCanceling -> Unit

                        else -> {
                            // The cancel request (code 1027) goes out only on the first entry into
                            // TransactionCanceling; later entries in the same state wait for the
                            // existing request.
                            val croneCommand = CommandBuilder(sequence.nextValue(), 1027)
                                .build()
                            // If the connection then fails, the transport observer's
                            // TransactionCanceling branch finishes the cancel through a reconnect.
                            transport.command(ReaderV1Transport.Command.Send(croneCommand))
                        }
                    }

                is DatecsReader.State.TransactionCanceled ->
                    when (old) {
                        is DatecsReader.State.TransactionCanceling -> {
                            // The completion event is posted as a response only when the canceled
                            // state follows TransactionCanceling directly and the event is
                            // non-null; a null event posts nothing.
                            old.completeEvent?.run {
                                // The response has no first value and wraps the stored completion
                                // event, in the same form used to replay batch events.
                                post(Action.Response(null, this))
                            }
                        }

                        else -> Unit
                    }

                is DatecsReader.State.SwitchingToUpdating ->
                    when (old) {
                        is DatecsReader.State.SwitchingToUpdating -> Unit

                        else -> {
                            // The update screen text is sent once when switching to updating; a
                            // repeated SwitchingToUpdating sends nothing.
                            CommandBuilder(sequence.nextValue(), 1281)
                                .data(buildDisplayTextPayload(message, alignment = 3))
                                .build()
                                .also { command ->
                                    transport.command(ReaderV1Transport.Command.Send(command))
                                }
                        }
                    }

                is DatecsReader.State.UpdateBatching ->
                    when (old) {
                        is DatecsReader.State.UpdateBatching -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.UpdateRebooting ->
                    when (old) {
                        is DatecsReader.State.UpdateRebooting -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.TransactionCompletedDetachedFromReader ->
                    when (old) {
                        is DatecsReader.State.TransactionCompletedDetachedFromReader -> Unit

                        else -> post(Action.TransportDisconnected)
                    }

                is DatecsReader.State.TransactionFailedDetachedFromReader ->
                    when (old) {
                        is DatecsReader.State.TransactionFailedDetachedFromReader -> Unit

                        else -> post(Action.TransportDisconnected)
                    }

                is ReaderState.Disconnecting -> transport.command(
                    ReaderV1Transport.Command.Disconnect
                )

                is ReaderState.Disconnected,
                is ReaderState.Invalid -> transport.state.removeObserver(transportObserver)

                else -> Unit // no required command
            }
        }
}
