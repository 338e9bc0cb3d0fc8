/*
 * Declares the contract for an object that tracks a single card reader. It exposes that reader's
 * CardReaderState and Reader and accepts changes through action. The Factory builds a
 * CardReaderStateObserverImpl from the tag, reader info, storage, translations, update analytics
 * reporter, events loop and transactions manager.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter

internal interface CardReaderStateObserver {
    /**
     * Inputs passed to action: a new low-level ReaderState, a change in the transactions manager
     * state, or the Destroy and Reconnect commands, which carry no data.
     */
    sealed class Action {
        class StateChanged(val state: ReaderState) : Action()
        class TransactionsManagerStateChanged(val state: TransactionsManager.State) : Action()
        object Destroy : Action()
        object Reconnect : Action()
    }

    /**
     * AvailableReadersHolderImpl finds observers by reader tag and uses reader, skipping the entry
     * when there is no observer for the tag.
     */
    val state: State<CardReaderState>
    val reader: Reader

    fun action(action: Action)

    companion object Factory {
        fun create(
            tag: String,
            info: CardReaderInfo,
            reader: Reader,
            storage: ReadersStorage,
            translations: Translations,
            reporter: ReaderUpdateAnalyticsReporter,
            eventsLoop: EventsLoop,
            transactionsManager: TransactionsManager,
        ): CardReaderStateObserver {
            // Each call returns a new implementation instance, with the arguments passed on in the
            // same order.
            return CardReaderStateObserverImpl(
                tag,
                info,
                reader,
                storage,
                translations,
                reporter,
                eventsLoop,
                transactionsManager,
            )
        }
    }
}
