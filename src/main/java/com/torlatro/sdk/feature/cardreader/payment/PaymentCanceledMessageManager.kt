/*
 * Keeps one reader state observer per registered reader tag and drives the canceled-payment flow.
 * When a reader reports a declined transaction, the observer sends a command to show a translated
 * aborted message. When the reader then reports that message as shown, it may schedule a Complete
 * command two seconds later on the events loop. Disconnecting, sleeping or forgetting the reader
 * cancels that pending task. register and forget guard the map with the manager's lock, but add or
 * remove the reader observer outside it.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import java.util.UUID
import java.util.concurrent.TimeUnit

class PaymentCanceledMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by reader tag; only read or changed inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer =
            synchronized(this) {
                // A tag may be registered only once; forget must be called before the same tag is
                // registered again.
                if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
                ReaderStateObserver(tag, reader, translations, eventsLoop)
                    .also { observers[tag] = it }
            }
        // Subscribing happens after the lock is released, so the map lock is not held while
        // calling into the reader's state.
        observer.register()
    }

    override fun forget(tag: String) {
        val value =
            synchronized(this) {
                observers.remove(tag)
            }
        // Forgetting an unknown tag gets null here and does nothing.
        value?.unregister()
    }

    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val translations: Translations,
        private val eventsLoop: EventsLoop
    ) {

        /**
         * Per-reader task name, so cancel removes only this reader's pending completion; e.g. tag
         * "a" gives payment_canceled_message_a.
         */
        private val taskTag = "${TAG_PREFIX}$tag"

        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Any other state falls through with no action.
                when (state) {
                    is ReaderState.Disconnected, is ReaderState.Sleeping -> onDisconnected()
                    is TransactionReaderStates.Declined -> onDeclined(state)
                    is PaymentCanceledMessageState.PaymentCanceledMessageShown -> onShowingPaymentCanceledMessage(state)
                }
            }
        }

        /**
         * Completion is scheduled on Torlatro terminals, on user cancel or on offline failure;
         * otherwise nothing is scheduled.
         */
        private fun onShowingPaymentCanceledMessage(state: PaymentCanceledMessageState.PaymentCanceledMessageShown) = when {
            Build.isTorlatroTerminal() || Build.isTorlatroTerminalV2() -> completeTransaction(state.transaction.id)
            state.reason is TransactionFailureReason.CanceledByUser -> completeTransaction(state.transaction.id)
            state.reason is OfflineTransactionFailureReason -> completeTransaction(state.transaction.id)
            else -> Unit
        }

        private fun onDeclined(state: TransactionReaderStates.Declined) {
            val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_purchase_aborted)
            reader.command(PaymentCanceledMessageCommand.ShowPaymentCanceledMessage(state.transaction.id, message, ReaderPrompt.PaymentCancelled))
        }

        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(taskTag)
        }

        private fun onDisconnected() {
            eventsLoop.cancel(taskTag)
        }

        private fun completeTransaction(transactionId: UUID) {
            eventsLoop.schedule(taskTag, INTERVAL_S, TimeUnit.SECONDS) {
                reader.command(TransactionReaderCommands.Complete(transactionId))
            }
        }
    }
}

private const val TAG_PREFIX = "payment_canceled_message_"

/**
 * Delay, in seconds, before the Complete command is sent.
 */
private const val INTERVAL_S = 2L
