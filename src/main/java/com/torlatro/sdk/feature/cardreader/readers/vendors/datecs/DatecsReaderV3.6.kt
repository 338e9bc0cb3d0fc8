/*
 * Drives a Datecs card reader as a state machine that turns actions and the current ReaderState
 * into a new state. Actions are posted onto the EventsLoop, and transport work runs in a coroutine
 * scope. Each command goes to the transport under a mutex, and its outcome comes back as a new
 * action on the loop. During a software update, each matched response is added to the update
 * progress kept in the reader stats. A separate collector tracks which transport type the reader
 * is using.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingCompletedEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DatecsReaderV3(
    private val name: String,
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop,
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    /**
     * Only one command is on the transport at a time; a second launched send waits until the first
     * one's response or failure has been handled.
     */
    private val readerCommandsMutex = Mutex()

    /**
     * Send, encryption and wake-up calls all key the transport by this value, so it must be set
     * before any of them run, or reading it throws.
     */
    override lateinit var serialNumber: String
        private set

    /**
     * Must be assigned before sending commands, observing transport state or waking the reader,
     * since each of these launches into it.
     */
    private lateinit var scope: CoroutineScope

    class UnexpectedActionForState(current: ReaderState, action: Action) : AssertionError("Action $action is not supported in state $current")

    /**
     * Keeps the state unchanged when there is no pending command or the sequences differ, so stray
     * or late responses are ignored. Otherwise the response's raw data is appended to the
     * in-progress results, and the commands and context are kept. With an open transaction the
     * state returns to TransactionStarted, otherwise to UpdateBatch.
     */
    private fun onUpdateBatchResponse(current: DatecsReader.State.UpdateBatching, command: CroneCommand?, response: CroneCommand): ReaderState {
        if (command == null || command.sequence != response.sequence) return current

        val updateStatus = current.stats.updateStatus
        if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress) {
            throw AssertionError("Not expected update status [$updateStatus] for current state [$current]")
        }
        val progress = DatecsSoftwareUpdater.Status.InProgress(
            updateStatus.results + response.rawData(),
            updateStatus.commands,
            updateStatus.context,
        )
        val stats = current.stats.copy(updateStatus = progress)
        val transaction = current.transaction
        return if (transaction != null) {
            DatecsReader.State.TransactionStarted(current.info, stats, current.configuration, transaction)
        } else {
            DatecsReader.State.UpdateBatch(current.info, stats, current.configuration)
        }
    }

    /**
     * Builds the GratuityProvided state from the tipping event parsed from this command's data,
     * plus the transaction's request settings passed through unchanged.
     */
    private fun CroneCommand.parseToGratuityProvided(
        info: CardReaderInfo,
        stats: CardReaderStats,
        configuration: ReaderConfiguration,
        transaction: TransactionInfo,
        requestType: GratuityRequestType,
        maxPercentage: Int,
        allowCents: Boolean,
    ): DatecsReader.State.GratuityProvided {

        val tip = toTippingCompletedEvent()

        // Reader status codes: 0 ok, 9 timeout, 18 canceled, anything else is an error
        val gratuityStatus = when(status) {
            0 -> GratuityManager.GratuityStatus.Ok
            9 -> GratuityManager.GratuityStatus.Timeout
            18 -> GratuityManager.GratuityStatus.Canceled
            else -> GratuityManager.GratuityStatus.GeneralError
        }

        return DatecsReader.State.GratuityProvided(
            info,
            stats,
            configuration,
            transaction,
            requestType,
            maxPercentage,
            allowCents,
            tip.gratuityAmount,
            gratuityStatus,
            tip,
        )
    }

    /**
     * Routes every action through the events loop, so coroutine callbacks never change state from
     * their own thread.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * Only Initial or Disconnected move to AttachedToTransport; a repeated Connect in any other
     * state leaves it unchanged.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState = when(current) {
        is ReaderState.Initial, is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
        else -> current
    }

    /**
     * A successful reply is posted together with the original command, so reducers can match
     * sequence numbers. A null result counts as not sent. For commands without a response, success
     * posts nothing and any failure posts CommandNotSent.
     */
    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true) {
        scope.launch {
            readerCommandsMutex.withLock {
                if (hasResponse) {
                    when (val send = readerTransportRepository.sendCommand(serialNumber, command)) {
                        is Send.Successful -> post(Action.Response(command, send.response))
                        is Send.SendFailed, is Send.ReceiveFailed, null -> post(Action.CommandNotSent)
                        is Send.Timeout -> post(Action.CommandTimeout)
                    }
                } else {
                    when (val response =
                        readerTransportRepository.sendCommandWithoutResponse(serialNumber, command)) {
                        is SendWithoutResponse.Failed,
                        is SendWithoutResponse.Timeout,
                        null -> post(Action.CommandNotSent)
                        is SendWithoutResponse.Successful -> Unit
                    }
                }
            }
        }
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        readerTransportRepository.setEncryption(serialNumber, encryption)
    }

    /**
     * Returns the state unchanged when disconnected; used to reject actions that are only valid
     * before a connection exists.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (current.isConnected()) {
            throw UnexpectedActionForState(current, action)
        }
        return current
    }

    /**
     * Each emission records the value it replaces as the previous transport type before storing
     * the new one. Collection lasts as long as the scope does.
     */
    private fun updateTransportState() {
        readerTransportRepository
            .readerTransportTypeState(name)
            .onEach { newActiveTransport ->
                previousActiveTransportType = activeTransportType.value
                activeTransportType.value = newActiveTransport
            }
            .launchIn(scope)
    }

    private fun wakeUpReader(wakeupChain: ByteArray) {
        // Runs outside the command mutex, so a wake-up can overlap a command already in flight.
        scope.launch { readerTransportRepository.wakeUpReader(serialNumber) }
    }
}
