/*
 * Finishes a transaction once the card is out, with one observer per reader tag. When a reader
 * reports CardIsRemoved, DatecsV3 readers get Complete at once and other models show a translated
 * thank-you text. Once that message is reported shown, Complete is sent two seconds later from the
 * events loop. A disconnect or sleep cancels that pending task. Registration and removal use the
 * same locked tag map as the remove-card manager.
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

import java.util.concurrent.TimeUnit

/**
 * Seconds the thank-you message stays on screen before Complete is sent.
 */
private const val INTERVAL_S = 2L
private const val TAG_PREFIX = "thankyou_message_"

class ThankYouMessageManager internal constructor(
        private val translations: Translations,
        private val eventsLoop: EventsLoop
): ReaderStateManager {
    class ReaderStateObserver internal constructor(
            tag: String,
            private val reader: Reader,
            private val translations: Translations,
            private val eventsLoop: EventsLoop
    ) {
        /**
         * The name of this reader's delayed completion task, so that onDisconnected can cancel
         * exactly that task.
         */
        private val taskTag = "$TAG_PREFIX$tag"

        /**
         * Dispatches on the state's type and ignores every state not listed; Disconnected and
         * Sleeping share one handler.
         */
        private val readerStateObserver = StateObserver<ReaderState> { state ->
            when (state) {
                is ReaderState.Disconnected, is ReaderState.Sleeping -> onDisconnected()
                is RemoveCardState.CardIsRemoved -> onCardIsRemoved(state)
                is ThankYouMessageState.ThankYouMessageShown -> onShowingThankYouMessage(state)
                else -> {
                }
            }
        }

        private fun onCardIsRemoved(state: RemoveCardState.CardIsRemoved) {
            // DatecsV3 skips the thank-you message and completes directly; every other model shows
            // the message first.
            when (state.info.model) {
                ReaderModel.DatecsV3 -> {
                    reader.command(TransactionReaderCommands.Complete(state.transaction.id))
                }
                else ->
                    reader.command(ThankYouMessageCommand.ShowThankYouMessage(
                            state.transaction.id,
                            translations.translate(Translations.LocaleSource.Account, R.string.reader_receipt_thank_you),
                            ReaderPrompt.ThankYou
                    ))
            }
        }

        private fun onDisconnected() {
            // Cancelling by tag drops a pending Complete so that it is not sent to a reader that
            // has disconnected or gone to sleep.
            eventsLoop.cancel(taskTag)
        }

        private fun onShowingThankYouMessage(state: ThankYouMessageState.ThankYouMessageShown) {
            // Completes the transaction once the thank-you message has been shown for a while
            eventsLoop.schedule(taskTag, INTERVAL_S, TimeUnit.SECONDS) {
                reader.command(TransactionReaderCommands.Complete(state.transaction.id))
            }
        }

        /**
         * Callbacks run on the manager's events loop, the same loop that runs the delayed
         * completion.
         */
        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(taskTag)
        }
    }

    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    override fun forget(tag: String) {
        // The entry is removed under the lock and unregistered after the lock is released; an
        // unknown tag does nothing.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            // A second register with the same tag throws AssertionError before any observer is
            // built.
            if (tag in observers)
                throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(tag, reader, translations, eventsLoop).also { observers[tag] = it }
        }.register()
    }
}
