/*
 * Turns reader state changes into payment timing events for analytics. Each registered reader gets
 * its own observer, attached to the reader's state on the events loop. An Authorizing state
 * records the start time and entry mode for each transaction id. A later Approved or Declined
 * state removes that record and dispatches a Herd event with the start, end and result. A
 * transaction that never reached Authorizing produces no event.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.BackendError
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Approved
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Authorizing
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Declined
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformClock

internal class ReaderTransactionHerdAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    private val observers = LinkedHashMap<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            // Tags must be unique: registering the same tag twice throws AssertionError before any
            // observer is created.
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(reader, analytics, Platform.clock).also {
                observers[tag] = it
            }
        }.also {
            // The observer is stored while the lock is held, but it is attached to the reader's
            // state only after the lock is released.
            it.register(eventsLoop)
        }
    }

    override fun forget(tag: String) {
        // Removing an unknown tag returns null, so nothing is unregistered.
        synchronized(this) { observers.remove(tag) }
            ?.also { it.unregister() }
    }

    private class ReaderStateObserver(
        private val reader: Reader,
        private val analytics: Analytics,
        private val clock: PlatformClock
    ) {

        class HerdHolder(
            val start: Long,
            val entryMode: String
        )

        /**
         * Holds pending transactions keyed by the transaction id string. An entry exists from the
         * first Authorizing state until the matching Approved or Declined state removes it.
         */
        private val herd = linkedMapOf<String, HerdHolder>()

        private fun onApproved(readerState: Approved) = readerState.transaction.id.let { id ->
            herd.remove(id.toString())?.also { details ->
                analytics.dispatch(
                    Herd.Event(
                        type = Herd.Type.Payment(details.entryMode),
                        start = details.start,
                        end = clock.currentWallTime,
                        result = Herd.Result.Success
                    )
                )
            }
        }

        private fun onAuthorizing(readerState: Authorizing) = readerState.transaction.id.let { id ->
            if (!herd.containsKey(id.toString()))
                herd[id.toString()] = HerdHolder(
                    clock.currentWallTime,
                    readerState.transactionConfig.method.toEntryDescription()
                )
        }

        private fun onDeclined(readerState: Declined) = readerState.transaction.id.let { id ->
            herd.remove(id.toString())?.also { details ->
                val reason = readerState.reason
                // For a BackendError with a non-null error, the error is appended after a space,
                // so description D and error E give "D E".
                val error = reason.toReasonDescription()
                    .let { if (reason is BackendError && reason.error != null) "$it ${reason.error}" else it }
                analytics.dispatch(
                    Herd.Event(
                        type = Herd.Type.Payment(details.entryMode),
                        start = details.start,
                        end = clock.currentWallTime,
                        result = Herd.Result.Failure(error)
                    )
                )
            }
        }

        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is Authorizing -> onAuthorizing(state)
                    is Approved -> onApproved(state)
                    is Declined -> onDeclined(state)
                    else -> {}
                }
            }
        }

        /**
         * Maps each entry method to the label sent as the event's payment type.
         */
        private fun PaymentMethod.toEntryDescription() = when (this) {
            PaymentMethod.Chip -> "EMV"
            PaymentMethod.Swipe -> "MAGSTRIPE"
            PaymentMethod.Contactless -> "CONTACTLESS_EMV"
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
