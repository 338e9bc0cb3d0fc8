/*
 * Turns each registered reader's stream of states into analytics events for transactions that go
 * through the extra SCA verification step. register creates one ReaderStateObserver per tag and
 * subscribes it to the reader's state on the events loop. Each incoming ReaderState is folded by a
 * reduce overload into this class's own State. mutate is given to MutableState as its callback and
 * receives the old and new State. From those it sends an initiated, failed or completed event. The
 * tag map is the only state shared across callers and is guarded by synchronized(this).
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import org.json.JSONObject

/**
 * These three values fill the domain, subdomain and page slots of every Gdp.Event built in
 * dispatch.
 */
private const val DOMAIN = "Payments"
private const val SUBDOMAIN = "SCA"
private const val PAGE = "Background"

// Actions
private const val ACTION_INITIATED_SCA_TRANSACTION = "InitiatedSCATransaction"
private const val ACTION_FAILED_SCA_TRANSACTION = "FailedSCATransaction"
private const val ACTION_COMPLETED_SCA_TRANSACTION = "CompletedSCATransaction"

// Keys
private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_FAILURE_REASON = "reason"

internal class ReaderTransactionSCAAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Maps each tag to its observer; it is only read or written inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // The duplicate check and the insert share one lock, so a second register with the same
        // tag throws AssertionError and nothing is subscribed.
        val observer = synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(reader, analytics).also { observers[tag] = it }
        }
        // Subscribing happens outside the lock, after the observer is stored, so a later forget
        // for this tag finds it.
        observer.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // An unknown tag yields null, and the safe call then skips unsubscribing.
        val observer = synchronized(this) { observers.remove(tag) }
        observer?.unregister()
    }

    class ReaderStateObserver(
        private val reader: Reader,
        private val analytics: Analytics
    ) {

        /**
         * The state starts at Initial, and each update passes through the reduce overloads below.
         */
        private val state: MutableState<State> = MutableState.create(State.Initial, ::mutate)

        /**
         * The version key is written into the caller's payload object itself before it is wrapped
         * in the event.
         */
        private fun dispatch(action: String, payload: JSONObject) {
            payload.put(KEY_SDK_VERSION, "2.52.0")
            analytics.dispatch(
                Gdp.Event(
                    DOMAIN,
                    SUBDOMAIN,
                    PAGE,
                    action,
                    payload,
                )
            )
        }

        /**
         * The three checks need different newState types, so at most one event is sent per call.
         * For example, TransactionInitiated(id 7) to ExtraVerificationInitiated(id 7) sends
         * InitiatedSCATransaction, but Initial to ExtraVerificationInitiated sends nothing.
         */
        internal fun mutate(oldState: State, newState: State) {
            if (
                oldState is State.TransactionInitiated &&
                newState is State.TransactionWithExtraVerificationInitiated &&
                oldState.transaction.id == newState.transaction.id
            ) {
                val payload = JSONObject().apply {
                    put(KEY_PAYMENT_LOCAL_ID, newState.transaction.id)
                    put("uiMode", "Headful")
                }

                dispatch(ACTION_INITIATED_SCA_TRANSACTION, payload)
            }

            // A decline reached from TransactionInitiated or Initial changes the state but reports
            // no failure, because the old state must be ExtraVerificationInitiated.
            if (
                oldState is State.TransactionWithExtraVerificationInitiated &&
                newState is State.TransactionWithExtraVerificationDeclined
            ) {
                val payload = JSONObject().apply {
                    put(KEY_PAYMENT_LOCAL_ID, newState.transaction.id)
                    put(KEY_FAILURE_REASON, newState.reason.toReasonDescription())
                    put("uiMode", "Headful")
                }

                dispatch(ACTION_FAILED_SCA_TRANSACTION, payload)
            }

            // Completion is reported only when the previous state was ExtraVerificationInitiated.
            // An approval arriving in any other state moves to Approved silently.
            if (
                oldState is State.TransactionWithExtraVerificationInitiated &&
                newState is State.TransactionWithExtraVerificationApproved
            ) {
                val payload = JSONObject().apply {
                    put(KEY_PAYMENT_LOCAL_ID, newState.transaction.id)
                    put("uiMode", "Headful")
                }

                dispatch(ACTION_COMPLETED_SCA_TRANSACTION, payload)
            }
        }

        /**
         * After an approval or decline, an Initialized state first resets to Initial. A further
         * Initialized is needed before a new transaction is tracked.
         */
        fun reduce(state: State, newState: TransactionsInitializer.State.Initialized): State =
            when (state) {
                is State.Initial -> {
                    when (newState.transaction.cardEntryStatus) {
                        CardEntryStatus.ScaChallenge ->
                            State.TransactionWithExtraVerificationInitiated(newState.transaction)

                        else -> State.TransactionInitiated(newState.transaction)
                    }
                }

                is State.TransactionInitiated -> {
                    when (newState.transaction.cardEntryStatus) {
                        CardEntryStatus.ScaChallenge ->
                            State.TransactionWithExtraVerificationInitiated(newState.transaction)

                        else -> state
                    }
                }

                is State.TransactionWithExtraVerificationInitiated -> {
                    // Staying put on repeated Initialized states keeps the initiated event from
                    // firing twice.
                    state
                }

                is State.TransactionWithExtraVerificationApproved -> {
                    State.Initial
                }

                is State.TransactionWithExtraVerificationDeclined -> {
                    State.Initial
                }
            }

        /**
         * The current state is not inspected here. Whether an event results depends on mutate
         * seeing ExtraVerificationInitiated as the old state.
         */
        fun reduce(state: State, newState: TransactionReaderStates.Approved): State =
            when (newState.transaction.cardEntryStatus) {
                CardEntryStatus.ScaChallenge ->
                    State.TransactionWithExtraVerificationApproved(newState.transaction)

                else -> state
            }

        /**
         * From Initial, only a ScaChallenge entry records a decline. From either initiated state,
         * any decline is recorded whatever the card entry status.
         */
        fun reduce(state: State, newState: TransactionReaderStates.Declined): State =
            when (state) {
                is State.Initial -> {
                    when (newState.transaction.cardEntryStatus) {
                        CardEntryStatus.ScaChallenge ->
                            State.TransactionWithExtraVerificationDeclined(
                                newState.transaction,
                                newState.reason
                            )

                        else -> state
                    }
                }

                is State.TransactionInitiated -> {
                    State.TransactionWithExtraVerificationDeclined(
                        newState.transaction,
                        newState.reason
                    )
                }

                is State.TransactionWithExtraVerificationInitiated -> {
                    State.TransactionWithExtraVerificationDeclined(
                        newState.transaction,
                        newState.reason
                    )
                }

                is State.TransactionWithExtraVerificationApproved -> {
                    // A decline after an approval, or a repeated decline, leaves the state alone,
                    // so no second failure transition occurs.
                    state
                }

                is State.TransactionWithExtraVerificationDeclined -> {
                    state
                }
            }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(value: ReaderState) {
                // InTransaction states keep the current tracking state. Any reader state not
                // matched above resets to Initial, which ends tracking of the current transaction.
                state.update { state ->
                    when (value) {
                        is TransactionsInitializer.State.Initialized -> reduce(state, value)
                        is TransactionReaderStates.Approved -> reduce(state, value)
                        is TransactionReaderStates.Declined -> reduce(state, value)
                        is ReaderState.InTransaction -> state
                        else -> State.Initial
                    }
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            // Callbacks for this reader's state changes run on the given events loop.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

    /**
     * These classes are the per-reader tracking states. Every state except Initial carries the
     * transaction whose id goes into the payload.
     */
    sealed class State {
        object Initial : State()
        class TransactionInitiated(val transaction: TransactionInfo) : State()
        class TransactionWithExtraVerificationInitiated(val transaction: TransactionInfo) : State()
        class TransactionWithExtraVerificationApproved(val transaction: TransactionInfo) : State()
        class TransactionWithExtraVerificationDeclined(
            val transaction: TransactionInfo,
            val reason: TransactionFailureReason
        ) : State()
    }
}
