/*
 * Sends an aborted-payment analytics event when a reader reports PIN entry while no card is
 * presented. Each tagged reader gets a ReaderStateObserver subscribed on the events loop, and
 * forget unsubscribes it. Reader states are reduced to an Initial or CardNotPresented value held
 * in a MutableState. Its mutate callback dispatches the event with reason CardNotPresent, the
 * transaction id, an optional reference, the amount and fixed SDK version and UI mode strings.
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

internal class ReaderTransactionPinEntranceAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    /**
     * Keyed by tag and accessed only inside synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    /**
     * Removal is locked and unsubscribing runs after it; an unknown tag does nothing.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * Accepts every reader model; a duplicate tag throws AssertionError under the lock, before
     * anything subscribes.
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
         * Only the move from Initial to CardNotPresented dispatches; once in CardNotPresented,
         * later updates send nothing more.
         */
        internal fun mutate(old: State, new: State) {
            when (old) {
                is State.CardNotPresented -> Unit
                State.Initial -> when (new) {
                    State.Initial -> Unit
                    is State.CardNotPresented -> {
                        JSONObject().apply {
                            put(KEY_PAYMENT_LOCAL_ID, new.transaction.id)
                            // putOpt skips the key when the reference id is null, so the payload
                            // carries a reference only when the transaction has one.
                            putOpt(KEY_REFERENCE, new.transaction.reference.id)
                            put(KEY_AMOUNT, new.transaction.amount())
                            put(KEY_REASON, FAILURE_CARD_NOT_PRESENT)
                            put(KEY_SDK_VERSION, "2.52.0")
                            put("uiMode", "Headful")
                        }.let(::dispatch)
                    }
                }
            }
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                // Only PinEntrance states are reduced; every other reader state returns the
                // state to Initial so a later transaction can report again.
                state.update { state ->
                    when (readerState) {
                        is TransactionReaderStates.PinEntrance -> reduce(readerState, state)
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
                    action = ACTION_REQUESTED_ABORTED_PAYMENT,
                    payload = payload
                )
            )
        }

        /**
         * For example, a PinEntrance whose cardPresenceState is NotPresented gives
         * CardNotPresented for its transaction; any other presence returns the passed-in state, so
         * an earlier CardNotPresented stays.
         */
        fun reduce(
            pinEntrance: TransactionReaderStates.PinEntrance,
            state: State
        ): State {
            return when {
                pinEntrance.stats.cardPresenceState == CardPresenceState.NotPresented -> {
                    State.CardNotPresented(pinEntrance.transaction)
                }
                else ->  state
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

    /**
     * Initial means nothing has been reported; CardNotPresented holds the transaction whose fields
     * fill the payload.
     */
    internal sealed class State {
        object Initial : State()
        class CardNotPresented(val transaction: TransactionInfo) : State()
    }
}

/**
 * These are the payload keys for the event, and paymentSessionId holds the transaction id.
 */
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_REFERENCE = "reference"
private const val KEY_AMOUNT = "amount"
private const val KEY_REASON = "reason"
private const val KEY_SDK_VERSION = "sdkVersionV2"

/**
 * Domain, subdomain and page together place the event; only the subdomain differs from the SCA
 * reporter's.
 */
private const val DOMAIN = "Payments"
private const val SUBDOMAIN = "Card"
private const val PAGE = "Background"

// Actions
private const val ACTION_REQUESTED_ABORTED_PAYMENT = "AbortedPayment"

// Keys
private const val KEY_PAYMENT_REFERENCE = "reference"
private const val KEY_FAILURE_REASON = "reason"
private const val KEY_PAYMENT_AMOUNT = "amount"

// Failure values
private const val FAILURE_CARD_NOT_PRESENT = "CardNotPresent"
