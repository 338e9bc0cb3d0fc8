/*
 * Turns schedule requests into running transactions and keeps the lists of active and finished
 * ones. Every action is posted to eventsLoop. A schedule request first has its tipping styles
 * written into the payment configuration by withTippingStyle. Then schedule builds the
 * Transaction, observes its state, lists it as active and starts it. finish moves a transaction
 * from active to finished, whether a TransactionFinished action or the state observer calls it,
 * and publish pushes both lists to activeTransactions and state together.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager.Companion.FEATURE_INSTALMENTS
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager.Companion.FEATURE_LOGIN
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager.Companion.FEATURE_REPEAT_PAYMENTS
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager.Companion.FEATURE_TIPPING
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/**
 * Schedules transactions on eventsLoop: each one gets a new UUID, shared by its purchase info and
 * the Transaction, is listed as active and is started. It moves to finished on TransactionFinished
 * or once it reaches a final state.
 */
internal class TransactionsManagerImpl(
    override val stateManagers: List<ReaderStateManager>,
    override val paymentConfigurationManager: PaymentConfigurationManager,
    override val offlinePaymentManager: SharedOfflinePaymentManager,
    override val paymentSettings: PaymentConfigurationManager,
    private val eventsLoop: EventsLoop,
    private val transactionFactory: (UUID, TransactionReference) -> Transaction,
    private val transactionAccessibilityFactory: TransactionAccessibilityFactory,
    private val magnesIdProvider: () -> String,
) : TransactionsManager() {

    private val logger = Log.transaction.get("manager")

    /**
     * Starts as Empty, and only publish changes it, always to HasTransaction. So once any
     * transaction has been scheduled, it never returns to Empty, even after every transaction
     * finishes.
     */
    private val _state = MutableState.create<TransactionsManager.State>(TransactionsManager.State.Empty)
    override val state: com.torlatro.sdk.commons.state.State<TransactionsManager.State> = _state

    /**
     * Transactions that have started and not yet finished, in scheduling order. Each change
     * replaces the list with a new one, so collectors see a new value.
     */
    private val _activeTransactions = MutableStateFlow<List<Transaction>>(emptyList())
    override val activeTransactions: StateFlow<List<Transaction>> = _activeTransactions

    /**
     * Only grows, because finish appends and nothing removes. It is touched only by finish and
     * publish, which are reached from work posted on eventsLoop or from observers registered on
     * it.
     */
    private var finished = emptyList<Transaction>()

    /**
     * Returns at once. The work runs later on eventsLoop, so the lists change only there, one
     * action at a time, in posting order.
     */
    override fun action(action: TransactionsManager.Action) {
        eventsLoop.post {
            logger.d("Action: $action")
            when (action) {
                is TransactionsManager.Action.ScheduleTransaction -> withTippingStyle(action.tippingConfiguration) {
                    // The id is created inside the callback, so it exists only once the tipping
                    // styles are in place. The same id goes to the purchase info and, through
                    // schedule, to transactionFactory, which lets finish find the transaction by
                    // it. Each feature is a bit test on action.features. For example, with
                    // FEATURE_REPEAT_PAYMENTS or FEATURE_TIPPING set, restartOnTimeout is true,
                    // instalments and in-flow login are off, and gratuity is NotRequested.
                    val id = UUID.randomUUID()
                    schedule(
                        id,
                        action.reference,
                        LegacyTxPurchaseInfo.create(
                            id,
                            action.amount,
                            action.reference,
                            gratuity(action.features),
                            restartOnTimeout = action.features and FEATURE_REPEAT_PAYMENTS != 0L,
                            isInstalmentsEnabled = action.features and FEATURE_INSTALMENTS != 0L,
                            isAuthInFlowEnabled = action.features and FEATURE_LOGIN != 0L,
                            accessibilityMode = transactionAccessibilityFactory.initialAccessibilityConfig(),
                            readerPaymentProperties = action.readerPaymentProperties,
                            processingMode = action.processingMode,
                        ),
                    )
                }
                is TransactionsManager.Action.ScheduleOrderTransaction -> withTippingStyle(action.tippingConfiguration) {
                    // Uses the same id sharing and feature bits as above. The order variant also
                    // carries a magnesIdProvider value, read afresh for each transaction.
                    val id = UUID.randomUUID()
                    schedule(
                        id,
                        action.reference,
                        PayPalOrderTxPurchaseInfo.create(
                            id = id,
                            amounts = action.amounts,
                            reference = action.reference,
                            gratuity = gratuity(action.features),
                            readerPaymentProperties = action.readerPaymentProperties,
                            processingMode = action.processingMode,
                            restartOnTimeout = action.features and FEATURE_REPEAT_PAYMENTS != 0L,
                            isInstalmentsEnabled = action.features and FEATURE_INSTALMENTS != 0L,
                            isAuthInFlowEnabled = action.features and FEATURE_LOGIN != 0L,
                            accessibilityMode = transactionAccessibilityFactory.initialAccessibilityConfig(),
                            paypalClientMetadataId = magnesIdProvider(),
                            transactionMetadata = action.transactionMetadata,
                            authorizationRequestId = action.authorizationRequestId,
                            softDescriptor = action.softDescriptor,
                            paymentIntent = action.paymentIntent,
                            locationAddress = action.locationAddress,
                            offlineFallbackTimeout = action.offlineFallbackTimeout,
                        ),
                    )
                }
                is TransactionsManager.Action.TransactionFinished -> finish(action.id)
            }
        }
    }

    /**
     * With tipping on, the gratuity may still be requested once the reader model is known; with
     * it off, the payment carries a zero gratuity that is never requested.
     */
    private fun gratuity(features: Long): GratuityInfo =
        if (features and FEATURE_TIPPING != 0L) GratuityInfo.NotRequested else GratuityInfo.Value(0L)

    /**
     * The payment's tipping style becomes the API style in the payment configuration
     * (SelectApiTippingStyle) before [schedule] runs, so that the transaction finds it in the
     * configuration it reads: the reader model 3's from the PayPal reader style, and the integrated
     * terminals' (which tip in the app) their settings' style while tipping is on. Without a
     * configuration yet, [schedule] runs at once.
     */
    private fun withTippingStyle(tipping: InternalTippingConfiguration, schedule: () -> Unit) {
        val before = paymentSettings.state.value
        // With no loaded configuration there is nothing to select, so the transaction is scheduled
        // at once, still on eventsLoop.
        val configs = (before as? PaymentConfigurationManager.State.HasConfiguration)?.configuration?.gratuityConfigs ?: return schedule()
        // Holds the target API style per model. A fixed first entry comes from
        // getFinalGratuityRequestType, then one entry for each integrated terminal model in the
        // configuration. That entry holds the model's settingStyle, or null when tipping is off,
        // which clears an earlier API style. For example, a terminal entry with a Percent style
        // and tipping off yields that model paired with null.
        val styles = listOf(ReaderModel.DatecsV3 to getFinalGratuityRequestType(configs, tipping)) + configs.filterNotNull()
            .filter { it.readerModel == ReaderModel.DatecsTouchV1 || it.readerModel == ReaderModel.DatecsTerminal2 }
            .map { it.readerModel to it.settingStyle.takeIf { tipping.isTippingEnabled } }
        paymentSettings.state.addObserver(object : StateObserver<PaymentConfigurationManager.State> {
            override fun onNext(state: PaymentConfigurationManager.State) {
                val selected = (state as? PaymentConfigurationManager.State.HasConfiguration)?.configuration?.gratuityConfigs.orEmpty()
                // Waits while any configured model still has an API style other than its target. A
                // model absent from the configuration, or a state without configuration, does not
                // hold scheduling back.
                if (styles.any { (model, style) -> selected.any { it?.readerModel == model && it.apiStyle != style } }) return
                // Removed on its loop, the observer gets none of the deliveries still queued there.
                paymentSettings.state.removeObserver(this)
                schedule()
            }
        }, eventsLoop)
        // These actions are sent only after the observer is registered, so the state change they
        // cause cannot slip past it.
        styles.forEach { (model, style) -> paymentSettings.action(PaymentConfigurationManager.Action.SelectApiTippingStyle(model, style)) }
    }

    private fun schedule(id: UUID, reference: TransactionReference, info: PurchaseInfo) {
        // The observer is attached and the transaction listed before Start, so whatever state
        // Start leads to is seen, and finish finds the transaction in the list.
        val transaction = transactionFactory(id, reference)
        transaction.state.addObserver(object : StateObserver<Transaction.State> {
            override fun onNext(state: Transaction.State) {
                // On a false check the observer removes itself first, so later states do not call
                // finish again.
                if (!TransactionImplRightStateCheck(state)) {
                    transaction.state.removeObserver(this)
                    finish(id)
                }
            }
        }, eventsLoop)
        publish(_activeTransactions.value + transaction)
        transaction.action(Transaction.Action.Start(info))
    }

    private fun finish(id: UUID) {
        // An unknown or already finished id changes nothing. This is how both the
        // TransactionFinished action and the observer can call finish for one transaction and
        // still move it only once.
        val transaction = _activeTransactions.value.firstOrNull { it.id == id } ?: return
        finished = finished + transaction
        publish(_activeTransactions.value - transaction)
    }

    private fun publish(active: List<Transaction>) {
        _activeTransactions.value = active
        _state.update { TransactionsManager.State.HasTransaction(active, finished) }
    }
}
