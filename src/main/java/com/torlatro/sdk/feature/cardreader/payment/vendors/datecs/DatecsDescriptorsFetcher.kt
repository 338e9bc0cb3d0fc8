/*
 * Runs descriptor fetching for Datecs card readers by reacting to each registered reader's state
 * changes. register attaches a per-tag observer that receives states on the events loop. When the
 * reader reaches HasFinalAmount, the observer starts a batch from the configuration's
 * DESCRIPTORS_RESPONSE commands. Each Batch state then triggers the next command until every
 * command has a result, and the results are sent back with SetHasDescriptors. The tag map is
 * guarded by synchronized(this), while attaching and detaching observers happens outside the lock.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.DescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CantFetchDescriptors
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands.Failed
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands.RunCommand
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands.SetBatch
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands.SetHasDescriptors
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates.Batch
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

internal class DatecsDescriptorsFetcher(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : DescriptorsFetcher {
    /**
     * Holds one observer per tag; guarded by the instance lock.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // Forgetting an unknown tag, or one for a non-Datecs model that was never stored, does
        // nothing.
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only Datecs readers are handled by this fetcher
        when (model) {
            // Any other model returns without storing an observer, so it gets no descriptor
            // handling.
            ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1, ReaderModel.DatecsTerminal2 -> Unit
            else -> return
        }

        val observer = synchronized(this) {
            // Registering the same tag twice throws, so the tag must be forgotten first.
            if (tag in observers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(reader, translations).also {
                observers[tag] = it
            }
        }
        // The observer is stored before it starts listening, so a concurrent forget can find it.
        observer.register(eventsLoop)
    }

    class ReaderStateObserver(
        private val reader: Reader,
        private val translations: Translations,
    ) {
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // States other than these two are ignored.
                when (state) {
                    is HasFinalAmount -> onHasFinalAmount(state)
                    is Batch -> onFetchDescriptorsBatch(state)
                }
            }
        }

        private fun onFetchDescriptorsBatch(state: Batch) {
            // The number of results so far is the index of the next command to run: with 3
            // commands and 1 result, commands[1] runs next; with 3 results, the batch is done.
            val resultsSize = state.results.size
            if (resultsSize < state.commands.size) {
                val command = state.commands[resultsSize]
                reader.command(RunCommand(command.builder()))
            } else {
                reader.command(SetHasDescriptors(state.results))
            }
        }

        private fun onHasFinalAmount(state: HasFinalAmount) {
            // If the configuration has no DESCRIPTORS_RESPONSE entry, no batch starts and the
            // transaction is failed with CantFetchDescriptors.
            val command = state.configuration.namedCommands["DESCRIPTORS_RESPONSE"]
            if (command != null) {
                reader.command(SetBatch(command.commands))
            } else {
                reader.command(Failed(CantFetchDescriptors(translations)))
            }
        }

        fun register(eventsLoop: EventsLoop) {
            // Callbacks are delivered on the given events loop, not on the thread that calls
            // register.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
