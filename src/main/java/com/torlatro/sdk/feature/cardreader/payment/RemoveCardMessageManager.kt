/*
 * Drives the card-removal step after a payment is approved, with one observer per reader tag. Each
 * observer watches its reader's state and answers with a RemoveCardCommand. Chip payments ask for
 * card status, and other methods mark the card removed at once. An inserted card gets the
 * translated approved text with the remove-card prompt until a later state no longer shows it
 * inserted. The manager's lock guards the map that ties tags to observers, and a tag can be
 * registered only once until it is forgotten.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import java.util.concurrent.TimeUnit

/**
 * Seconds the approved-with-tip message stays up before the card check runs; paired with
 * TimeUnit.SECONDS when scheduling.
 */
private const val INTERVAL_S = 2L
private const val TAG_PREFIX = "remove_card_message_"

class RemoveCardMessageManager internal constructor(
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
         * Prefixing the reader tag gives each reader's scheduled task its own name on the shared
         * events loop.
         */
        private val taskTag = "$TAG_PREFIX$tag"

        /**
         * Dispatches on the state's type, and states not listed are ignored. If a state implements
         * several of these interfaces, only the first matching branch runs.
         */
        private val readerStateObserver = StateObserver<ReaderState> { state ->
            when (state) {
                is RemoveCardState.ShownRemoveCardApprovedWithTip -> onShownRemoveCardApprovedWithTip(state)
                is TransactionApprovedMessageState.ApprovedMessageShown -> onApprovedMessageShown(state)
                is RemoveCardState.CardStatus -> onCardStatus(state)
                is RemoveCardState.RemoveCardMessageShown -> onRemoveCardMessageShown(state)
                else -> {
                }
            }
        }

        private fun onApprovedMessageShown(state: TransactionApprovedMessageState.ApprovedMessageShown) {
            // Approved-message states that also implement WaitingCardStatus are skipped, so no
            // card-status or removal command is sent for them.
            if (state is RemoveCardState.WaitingCardStatus) return
            // Only chip payments query card presence; every other payment method moves straight to
            // SetCardIsRemoved.
            if (state.transactionConfig.method == PaymentMethod.Chip) {
                reader.command(RemoveCardCommand.GetCardStatus(state.transaction.id))
            } else {
                reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
            }
        }

        private fun onCardStatus(state: RemoveCardState.CardStatus) {
            // Only CardInserted leads to the approved text with the ApprovedRemoveCard prompt; any
            // other presence value is treated as removed.
            if (state.stats.cardPresenceState == CardPresenceState.CardInserted) {
                reader.command(RemoveCardCommand.ShowRemoveCardMessage(
                        state.transaction.id,
                        translations.translate(Translations.LocaleSource.Account, R.string.reader_display_purchase_approved),
                        ReaderPrompt.ApprovedRemoveCard,
                ))
            } else {
                reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
            }
        }

        private fun onRemoveCardMessageShown(state: RemoveCardState.RemoveCardMessageShown) {
            // While the message is shown, each later state is checked. Once its stats no longer
            // report CardInserted, removal is marked; while the card is inserted, nothing is sent.
            if (state.stats.cardPresenceState != CardPresenceState.CardInserted)
                reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
        }

        private fun onShownRemoveCardApprovedWithTip(state: RemoveCardState.ShownRemoveCardApprovedWithTip) {
            // Keeps the approved-with-tip message on screen for a while before checking the card
            eventsLoop.schedule(taskTag, INTERVAL_S, TimeUnit.SECONDS) {
                // Presence is read from the state object captured when the event arrived. If the
                // card is out, removal is marked; otherwise the same remove-card message as in
                // onCardStatus is shown.
                if (state.stats.cardPresenceState != CardPresenceState.CardInserted)
                    reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
                else
                    reader.command(RemoveCardCommand.ShowRemoveCardMessage(
                            state.transaction.id,
                            translations.translate(Translations.LocaleSource.Account, R.string.reader_display_purchase_approved),
                            ReaderPrompt.ApprovedRemoveCard,
                    ))
            }
        }

        /**
         * State callbacks are delivered on the loop passed here; the manager passes its own events
         * loop.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(taskTag)
        }
    }

    /**
     * Maps each reader tag to its observer; every read and write happens inside synchronized(this)
     * on the manager.
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    override fun forget(tag: String) {
        // The entry is removed under the lock and unregistered after the lock is released. An
        // unknown tag gives null, so nothing happens.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            // Registering the same tag twice throws AssertionError before any observer is built;
            // forget the tag first to register it again.
            if (tag in observers)
                throw AssertionError("Reader with tag '$tag' already registered")

            // The observer is stored while locked, then attached to the reader's state after the
            // lock is released.
            ReaderStateObserver(tag, reader, translations, eventsLoop).also { observers[tag] = it }
        }.register(eventsLoop)
    }
}
