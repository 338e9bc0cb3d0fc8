/*
 * Watches Datecs readers and answers each MessageFromReader state by setting the matching
 * card-entry status on the transaction and commanding the reader to continue. register creates one
 * ReaderStateObserver per tag, for Datecs models only, and forget removes and unregisters it. The
 * tag map is guarded by synchronized(this), while adding and removing the reader-state observers
 * happens outside the lock.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

internal class TransactionPaymentMessagesManagerImpl(
    private val eventsLoop: EventsLoop
) : TransactionPaymentMessagesManager {
    /**
     * Keyed by tag, with at most one observer per tag.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // Unregisters only after leaving the lock; an unknown tag makes the ?. call a no-op.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        when (model) {
            ReaderModel.DatecsV3,
            ReaderModel.DatecsTouchV1,
            ReaderModel.DatecsTerminal2,
            ReaderModel.DatecsV2,
            ReaderModel.DatecsV1 -> {
                val readerStateObserver = synchronized(this) {
                    if (observers.containsKey(tag)) {
                        // A duplicate tag fails before any new observer is created, so the
                        // existing entry is never replaced.
                        throw AssertionError("Reader with tag '$tag' already registered")
                    }
                    ReaderStateObserver(reader, eventsLoop).also { observers[tag] = it }
                }
                readerStateObserver.register()
            }
            else -> Unit
        }
    }

    internal class ReaderStateObserver(
        private val reader: Reader,
        private val eventsLoop: EventsLoop
    ) {
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Every other reader state is ignored.
                when (state) {
                    is TransactionPaymentMessagesManager.State.MessageFromReader -> onMessageFromReader(
                        state
                    )
                }
            }
        }

        private fun onMessageFromReader(state: TransactionPaymentMessagesManager.State.MessageFromReader) {
            // Each message maps one-to-one to a CardEntryStatus. The result of mutate is the
            // TransactionInfo sent back with ContinueTransaction, so the reader resumes with the
            // updated status.
            val messageTransaction = when (state.message) {
                TransactionPaymentMessagesManager.MessageType.InsertCard ->
                    state.transaction.mutate(CardEntryStatus.PresentChip)
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard ->
                    state.transaction.mutate(CardEntryStatus.TryAnotherCard)
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired -> state.transaction.mutate(
                    CardEntryStatus.OnDeviceCVMRequired
                )
            }
            reader.command(
                TransactionPaymentMessagesManager.Command.ContinueTransaction(
                    messageTransaction
                )
            )
        }

        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
