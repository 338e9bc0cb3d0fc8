/*
 * Sends one analytics event each time a reader enters online PIN entry during a transaction.
 * register gives each tagged reader a ReaderStateObserver subscribed on the events loop, and
 * forget unsubscribes it. The observer reduces every reader state to an Initial or
 * TransactionWithOnlinePinEntrance value held in a MutableState. Its mutate callback fires the
 * event on the move from Initial into online PIN entry, with the transaction id, fixed SDK version
 * and UI mode strings, and the card entry mode when one is known.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import org.json.JSONObject

internal class ReaderTransactionOnlinePinEntranceAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    /**
     * Keyed by tag and touched only inside synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()
    /**
     * Lookup and removal run under the lock and unsubscribing after it; an unknown tag does
     * nothing.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * Every reader model is accepted here; a tag already present throws AssertionError before any
     * observer is subscribed.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(reader = reader, analytics = analytics).also {
                observers[tag] = it
            }
        }

        observer.register(eventsLoop)
    }

    internal class ReaderStateObserver(
        private val reader: Reader,
        private val analytics: Analytics,
    ) {
        private val state = MutableState.create<State>(
            initial = State.Initial,
            mutate = ::mutate
        )

        /**
         * MutableState calls this with the previous and next value. Only the move from Initial to
         * TransactionWithOnlinePinEntrance dispatches, so repeated OnlinePinEntrance updates
         * produce one event until another reader state resets to Initial.
         */
        internal fun mutate(old: State, new: State) {
            when (old) {
                is State.TransactionWithOnlinePinEntrance -> Unit
                State.Initial -> when (new) {
                    State.Initial -> Unit
                    is State.TransactionWithOnlinePinEntrance -> {
                        JSONObject().apply {
                            put(KEY_PAYMENT_LOCAL_ID, new.transaction.id)
                            put(KEY_SDK_VERSION, "2.52.0")
                            put("uiMode", "Headful")
                            // The key is omitted when the card presence maps to no entry mode.
                            if (new.entryMode != null) {
                                put(KEY_ENTRY_MODE, new.entryMode)
                            }
                        }.let(::dispatch)
                    }
                }
            }
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                // Any reader state other than OnlinePinEntrance resets to Initial, which re-arms
                // the event for the next online PIN entrance.
                state.update { state ->
                    when (readerState) {
                        is TransactionReaderStates.OnlinePinEntrance -> reduce(readerState)
                        else -> State.Initial
                    }
                }
            }
        }

        private fun dispatch(payload: JSONObject) {
            analytics.dispatch(
                Gdp.Event(
                    domain = DOMAIN,
                    subdomain = SUBDOMAIN,
                    page = PAGE,
                    action = ACTION_REQUESTED_ONLINE_PIN,
                    payload = payload
                )
            )
        }

        /**
         * Builds a fresh state from the reader state's transaction and card presence; for example,
         * a presence of CardInserted gives entryMode Chip.
         */
        fun reduce(
            onlinePinEntrance: TransactionReaderStates.OnlinePinEntrance
        ): State {
            return State.TransactionWithOnlinePinEntrance(
                transaction = onlinePinEntrance.transaction,
                entryMode = onlinePinEntrance.stats.cardPresenceState.toCardEntryMode()
            )
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Only a contactless read, a swipe or an insertion maps to an entry mode; every other
         * presence value yields null.
         */
        fun CardPresenceState.toCardEntryMode(): CardEntryMode? {
            return when (this) {
                CardPresenceState.CtlsCardRead -> CardEntryMode.Contactless
                CardPresenceState.CardSwiped -> CardEntryMode.Magstripe
                CardPresenceState.CardInserted -> CardEntryMode.Chip
                else -> null
            }
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

    /**
     * Initial means no online PIN entry is in progress; the other case holds the transaction and
     * entry mode used to build the payload.
     */
    internal sealed class State {
        object Initial : State()
        class TransactionWithOnlinePinEntrance(
            val transaction: TransactionInfo,
            val entryMode: CardEntryMode?
        ) : State()
    }
}

/**
 * These constants set where the event is filed, its action name and the payload keys.
 */
private const val DOMAIN = "Payments"
private const val SUBDOMAIN = "Card"
private const val PAGE = "Payment"
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_ENTRY_MODE = "entryMode"
private const val ACTION_REQUESTED_ONLINE_PIN = "RequestedOnlinePin"
