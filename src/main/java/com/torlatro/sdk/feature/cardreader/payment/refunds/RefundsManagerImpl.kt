/*
 * Runs the refunds manager as a reducer over an observable state, plus a two-step card payment
 * lookup. action() passes each Action through reduce inside state.update. Scheduling creates and
 * starts a Refund through the factory, and a finish moves it into a finished list that keeps only
 * a set number of entries. retrieveCardPayment first resolves the merchant currency from the user
 * config, then requests the payment by reference. The response callback can chain into
 * checkRefundable. Results reach the caller through a CallbackWrapper built with the events loop.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.network.CardPaymentPayloadParser
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager.Action
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager.State
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.net.URLEncoder
import java.util.Currency
import java.util.UUID

internal class RefundsManagerImpl(
    private val merchantConfig: MerchantConfig,
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val refundFactory: (RefundInfo) -> Refund,
    private val eventsLoop: EventsLoop = TransactionsManager.eventsLoop,
) : RefundsManager {

    /**
     * Turns the terminal refund states, Completed or Failed, into RefundFinished for that refund's
     * id and ignores every other state.
     */
    private val refundObserver = object : StateObserver<Refund.State> {
        override fun onNext(value: Refund.State) {
            when (value) {
                is Refund.State.Completed -> Action.Internal.RefundFinished(
                    value.refundInfo.id
                ).run(::action)

                is Refund.State.Failed -> Action.Internal.RefundFinished(
                    value.refundInfo.id
                ).run(::action)

                else -> Unit
            }
        }
    }
    override val state: MutableState<RefundsManager.State> =
        MutableState.create(RefundsManager.State.Empty)

    /**
     * Logs the transition by the states' toString names, e.g. "State Empty -> HasRefunds".
     */
    override fun action(action: RefundsManager.Action) {
        state.update { current ->
            val updated = current.reduce(action)
            Log.refundsManager.d("State $current -> $updated. Action: $action")
            updated
        }
    }

    /**
     * Starts the refund right after it is created, before it goes into the active list.
     */
    private fun createAndStartRefund(scheduleRefund: RefundsManager.Action.ScheduleRefund): Refund =
        refundFactory(scheduleRefund.refundInfo).also {
            it.state.addObserver(refundObserver, eventsLoop)
            it.action(Refund.Action.Start)
        }

    /**
     * Retrieves the card payment with the specified reference id.
     */
    private fun doRetrieve(
        referenceId: String,
        currency: Currency,
        callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {
        val queryParams = mapOf(
            "apiReference" to referenceId
        )

        val cardPaymentPayloadParser = CardPaymentPayloadParser(currency, referenceId)

        Log.refundsManager.d("App -> Backend [RetrieveCardPayment:$referenceId]")
        val networkClient = networkModule.createNetworkClient(
            service = Service.ApiAuthenticated,
            scope = Scope.Refund
        )
        // Passes checkRefundable as a function reference, so the response callback can chain the
        // refundability check with the same caller callback.
        networkClient.request(
            path = URL_SUN_READ_CARD_PAYMENT,
            params = queryParams,
            callback = RetrieveCardPaymentResponseCallback(
                id = referenceId,
                translations = translations,
                callback = callback,
                parser = cardPaymentPayloadParser,
                checkRefundable = ::checkRefundable
            )
        )
    }

    /**
     * If the id isn't in the active list, the state comes back unchanged, so a repeated
     * RefundFinished has no effect.
     */
    private fun onRefundFinished(current: State.HasRefunds, id: UUID): RefundsManager.State {
        val transaction = current.active.firstOrNull { it.id == id }
        return if (transaction != null) {
            transaction.state.removeObserver(refundObserver)
            // Keeps only the newest MAX_FINISHED_REFUNDS entries. With the limit at 1, takeLast(0)
            // drops every earlier finished refund, so only this one remains.
            val lastRefunds =
                current.finished.takeLast(MAX_FINISHED_REFUNDS - 1) + transaction
            State.HasRefunds(current.active - transaction, lastRefunds)
        } else {
            current
        }
    }

    /**
     * Sends a backend request to check if a card payment is refundable
     */
    internal fun checkRefundable(
        cardPaymentPayload: CardPaymentPayload,
        callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {
        val transactionId = cardPaymentPayload.transactionId
        // Encodes the id as UTF-8 URL form for use as a path segment, e.g. a space becomes '+'.
        val encoded = URLEncoder.encode(transactionId, Charsets.UTF_8.name())
        val path = "$URL_SUN_CHECK_REFUNDABLE_CARD_PAYMENT/$encoded"

        Log.refundsManager.d("App -> Backend [CheckRefundable:${transactionId}]")
        val networkClient = networkModule.createNetworkClient(
            service = Service.ApiAuthenticated,
            scope = Scope.Refund
        )
        networkClient.request(
            path = path,
            params = emptyMap(),
            callback = CheckRefundableResponseCallback(cardPaymentPayload, translations, callback)
        )
    }

    override fun retrieveCardPayment(
        referenceId: String,
        callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {
        android.util.Log.d("###", "Retrieving in Manager")
        val callbackWrapper = CallbackWrapper(eventsLoop, callback)
        // An empty reference fails with NotFound, without reading the merchant config or calling
        // the network.
        if (referenceId.isEmpty()) {
            android.util.Log.d("###", "No reference")
            callbackWrapper.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
            return
        }
        android.util.Log.d("###", "Getting merchant config")
        // Resolves the config asynchronously. If it fails to load, or its currency name isn't a
        // known currency code, the caller gets NotAuthorized.
        merchantConfig.getUserConfigAsync { result ->
            result.onSuccess { userConfig ->
                android.util.Log.d("###", "Has merchant config -> $userConfig")
                toCurrency(userConfig)?.let { currency ->
                    android.util.Log.d("###", "Do retrieve")
                    doRetrieve(referenceId, currency, callbackWrapper)
                } ?: callbackWrapper.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
            }.onFailure {
                callbackWrapper.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
            }
        }
    }

    /**
     * Currency.getInstance throws IllegalArgumentException for an unknown code. That exception is
     * logged and turned into null.
     */
    private fun toCurrency(userConfig: UserConfig): Currency? =
        try {
            userConfig.currency?.let { Currency.getInstance(it.name) }
        } catch (ignored: IllegalArgumentException) {
            Log.refundsManager.e("Can't get currency from name '${userConfig.currency}'", ignored)
            null
        }

    /**
     * Dispatches to the private reduce overload for the concrete state. Because State is sealed,
     * the when covers every case.
     */
    internal fun RefundsManager.State.reduce(action: RefundsManager.Action): RefundsManager.State =
        when (this) {
            is State.Empty -> reduce(action)
            is State.HasRefunds -> reduce(action)
        }

    private fun State.HasRefunds.reduce(action: RefundsManager.Action): RefundsManager.State =
        when (action) {
            is Action.Internal.RefundFinished -> onRefundFinished(this, action.id)
            is Action.ScheduleRefund -> when {
                // Scheduling an id that is already active or finished returns the same state, so
                // no second Refund is created or started. Because finished keeps only the last
                // entry, an id that finished before that one can be scheduled again.
                active.any { itTransaction -> itTransaction.id == action.refundInfo.id } -> this
                finished.any { itTransaction -> itTransaction.id == action.refundInfo.id } -> this
                else -> {
                    State.HasRefunds(active + createAndStartRefund(action), finished)
                }
            }
        }

    /**
     * From Empty, a finish has nothing to remove and is ignored. A schedule creates the first
     * active refund and an empty finished list.
     */
    private fun State.Empty.reduce(action: RefundsManager.Action): RefundsManager.State =
        when (action) {
            is Action.Internal.RefundFinished -> this
            is Action.ScheduleRefund -> {
                State.HasRefunds(listOf(createAndStartRefund(action)), listOf())
            }
        }
}
