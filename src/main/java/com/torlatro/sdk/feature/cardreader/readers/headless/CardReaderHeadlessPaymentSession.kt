/*
 * Runs one card payment on a paired reader without a UI and turns the transaction's internal
 * states into public PaymentEvents. Construction emits Initial, schedules an order transaction
 * with TransactionsManager under a reference that carries a random session id, and subscribes to
 * offline payment events. An observer on the manager's state adopts the active transaction whose
 * reference matches that id. A second observer on that transaction's state runs side actions in
 * handleState, then maps each state to an event in bridgeTransactionState, which emitEvent
 * deduplicates and publishes. Failure or completion clears the active flag, removes both
 * observers, cancels the offline job and releases the wake lock.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.torlatro.sdk.Amount
import com.torlatro.sdk.CardDetails
import com.torlatro.sdk.Gratuity
import com.torlatro.sdk.PaymentApp
import com.torlatro.sdk.PaymentEvent
import com.torlatro.sdk.PaymentFailureReason
import com.torlatro.sdk.PaymentFlowAction
import com.torlatro.sdk.PaymentFlowActionHandler
import com.torlatro.sdk.PaymentFlowEvent
import com.torlatro.sdk.PaymentParameters
import com.torlatro.sdk.PaymentResult
import com.torlatro.sdk.PaymentSession
import com.torlatro.sdk.ReceiptDetails
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.PayPalReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.TorlatroReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.toTippingConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.headless.readers.ReaderConnectionState
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

/**
 * The parameters supply the amounts, tip, authorization request id and metadata for the scheduled
 * transaction; powerManager is used only to create the wake lock and is not kept as a property.
 */
internal class CardReaderHeadlessPaymentSession(
    override val parameters: PaymentParameters,
    private val transactionsManager: TransactionsManager,
    private val readerManager: PairedHeadlessReaderManager,
    private val eventsLoop: EventsLoop,
    private val datadogUtil: DatadogUtil,
    powerManager: PowerManager,
) : PaymentSession, PaymentFlowActionHandler, Loggable {

    /**
     * Its string form is both the transaction reference id and the key the manager observer
     * matches against the active transactions, so each session adopts only the transaction it
     * scheduled.
     */
    private val sessionId = UUID.randomUUID()

    /**
     * Starts true and is only ever set false: in handleState on Failed or
     * CompletingFailedTransaction, and in bridgeTransactionState on Completed. Once it is false,
     * requestCancellation returns at once.
     */
    private val _isActive = AtomicBoolean(true)

    /**
     * Holds a cancellation that arrived before any transaction was adopted. Each consumer uses
     * compareAndSet(true, false), so the pending Cancel is sent at most once even when
     * requestCancellation and the manager observer run at the same time.
     */
    private val cancellationRequested = AtomicBoolean(false)

    // Keeps the CPU awake during the payment session.
    // Acquired in startPayment() with a 10-minute timeout and released in cleanupObservers().
    private val wakeLock = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "Torlatro::HeadlessPayment",
    )

    // Replay = 1 so a subscriber that connects late still receives the latest event.
    private val _events = MutableSharedFlow<PaymentEvent>(
        replay = 1,
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Last event published by emitEvent, used to drop duplicates and passed to
     * bridgeTransactionState as the event to keep for states with no public event. It is written
     * from the constructor, from observer callbacks and from the offline event coroutine.
     */
    @Volatile
    private var currentEvent: PaymentEvent? = null
    /**
     * distinctUntilChanged acts per collector, on top of emitEvent's check: a collector that
     * subscribes late starts from the replayed latest event and then skips consecutive equal ones.
     */
    override val events: Flow<PaymentEvent> = _events
        .asSharedFlow()
        .distinctUntilChanged()

    /**
     * Only handleState emits here, with the PaymentAppSelection list; the host answers through
     * dispatch with the chosen index.
     */
    private val _internalEvents = MutableSharedFlow<PaymentFlowEvent>(
        replay = 1,
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val internalEvents: Flow<PaymentFlowEvent> = _internalEvents.asSharedFlow()

    /**
     * Set once by the manager observer and never reset, so cleanupObservers can still reach the
     * transaction to detach its observer after the session has ended.
     */
    @Volatile
    private var currentTransaction: Transaction? = null
    /**
     * Kept so cleanupObservers can detach them and cancel the job; all three are set to null
     * there.
     */
    private var transactionObserver: StateObserver<Transaction.State>? = null
    private var transactionsManagerObserver: StateObserver<TransactionsManager.State>? = null
    private var offlineEventsJob: Job? = null

    /**
     * Prevents SelectReader from being sent more than once while the transaction repeats
     * SelectReader states. handleState resets it for any state outside its listed branches, for
     * example NoReaderAvailable, so a later SelectReader state selects again.
     */
    private var selectedReader = false

    /**
     * Stores the error reported when the reader configuration fails during the payment flow
     */
    @Volatile
    private var readerConfigurationError: String? = null

    /**
     * Runs on the constructing thread. startPayment catches its own exceptions and reports them as
     * a Failed event, and the offline subscription is made after scheduling.
     */
    init {
        emitEvent(PaymentEvent.Initial)
        startPayment()
        observeOfflinePaymentEvents()
    }

    /**
     * Only a PayPalOfflinePaymentManager exposes the event flow. With any other manager, or a null
     * one, the session publishes no Offline events and offlineEventsJob stays null.
     */
    private fun observeOfflinePaymentEvents() {
        val manager = transactionsManager.offlinePaymentManager as? PayPalOfflinePaymentManager ?: return
        // The flow carries events for all payments, so this payment's events are selected by the
        // string form of its authorization request id. The collecting job runs in the SDK scope
        // until cleanupObservers cancels it.
        offlineEventsJob = manager.offlinePaymentEventFlow
            .filter { it.authorizationRequestId == parameters.authorizationRequestId.toString() }
            .onEach { event ->
                when (event) {
                    is PayPalOfflinePaymentEvent.FallbackToOffline ->
                        emitEvent(PaymentEvent.Offline(PaymentEvent.Offline.Step.FallbackToOffline(event.reason)))

                    is PayPalOfflinePaymentEvent.FallbackFailed ->
                        emitEvent(PaymentEvent.Offline(PaymentEvent.Offline.Step.OfflineFallbackFailed(event.reason.toOfflineSystemError())))

                    is PayPalOfflinePaymentEvent.Stored ->
                        emitEvent(PaymentEvent.Offline(PaymentEvent.Offline.Step.OfflinePaymentStored))

                    is PayPalOfflinePaymentEvent.StoreFailed ->
                        emitEvent(PaymentEvent.Offline(PaymentEvent.Offline.Step.OfflinePaymentStoreFailed(event.reason.toOfflineSystemError())))

                    // Forward events belong to the offline queue, not to this payment.
                    else -> Unit
                }
            }
            .launchIn(TorlatroScope.sdk)
    }

    /**
     * Called by the host, by handleState on signature states, and by
     * waitUntilReaderConfigurationResult when reader configuration fails.
     */
    override fun requestCancellation() {
        if (!_isActive.get()) return
        val tx = currentTransaction
        if (tx != null) {
            tx.action(Transaction.Action.Cancel)
        } else {
            // Transaction not yet created; the cancellation is applied once it is found
            cancellationRequested.set(true)
            // The second read catches a transaction adopted between the first read and setting the
            // flag. Whichever of this line or the manager observer wins compareAndSet sends
            // Cancel; the other sees false and does nothing.
            currentTransaction?.let { adopted ->
                if (cancellationRequested.compareAndSet(true, false)) adopted.action(Transaction.Action.Cancel)
            }
        }
    }

    /**
     * Before a transaction is adopted the action is dropped. The index refers to the order of the
     * list emitted in PaymentAppSelection, which map keeps in the state's order.
     */
    override fun dispatch(action: PaymentFlowAction) {
        when (action) {
            is PaymentFlowAction.SelectPaymentApp -> {
                currentTransaction?.action(Transaction.Action.SelectPaymentsApp(action.appIndex))
            }
        }
    }

    /**
     * Called once from init. Any exception during setup or scheduling releases the wake lock and
     * becomes a Failed GenericTechnicalError that carries the exception message.
     */
    private fun startPayment() {
        try {
            // Hold a wake lock for the entire payment session. It is released in
            // cleanupObservers() or when the payment fails to start.
            wakeLock.acquire(TimeUnit.MINUTES.toMillis(10))
            debug("[Headless] Wake lock acquired")

            emitEvent(PaymentEvent.Queued)

            // The reference id is the session id, which is how the manager observer later
            // recognises this transaction among the active ones.
            val transactionReference = TransactionReference.Builder(sessionId.toString()).build()

            // Fixed to AUTO; no parameter selects another mode.
            val processingMode = ProcessingMode.AUTO

            // Exhaustive over the three Gratuity kinds. A GratuityAmount value reaches the
            // transaction through parameters.amounts, not through the tipping configuration.
            val tippingConfiguration = when (val gratuity = parameters.amounts.breakdown.tip) {
                is Gratuity.ReaderTipping -> gratuity.configuration.toTippingConfiguration()

                // If flow is static tipping or no tipping we disable reader tipping
                is Gratuity.GratuityAmount, Gratuity.None -> TippingConfiguration(
                    torlatroReaderTippingStyle = TorlatroReaderTippingStyle.None,
                    payPalReaderTippingStyle = PayPalReaderTippingStyle.None,
                )
            }
            val internalTipping = tippingConfiguration.toInternalTippingConfiguration()
            // Encoded as a Long flag for the features field: 1L when the converted configuration
            // reports tipping enabled, otherwise 0L.
            val isTippingEnabled = if (internalTipping.isTippingEnabled) 1L else 0L

            // Adopts the first active transaction whose reference id equals the session id, and
            // only once, because currentTransaction stays set afterwards. Later HasTransaction
            // states are ignored.
            transactionsManagerObserver = object : StateObserver<TransactionsManager.State> {
                override fun onNext(state: TransactionsManager.State) {
                    if (state is TransactionsManager.State.HasTransaction) {
                        val myTransaction = state.active.firstOrNull { tx ->
                            tx.reference.id == sessionId.toString()
                        }

                        if (myTransaction != null && currentTransaction == null) {
                            currentTransaction = myTransaction

                            observeTransaction(myTransaction)

                            // The transaction observer is attached before this, so the states that
                            // follow the cancel are bridged to events.
                            if (cancellationRequested.compareAndSet(true, false)) {
                                myTransaction.action(Transaction.Action.Cancel)
                            }
                        }
                    } else if (state is TransactionsManager.State.Empty) {
                        // An Empty manager state maps to Initial; emitEvent drops it when Initial
                        // is already the current event.
                        emitEvent(PaymentEvent.Initial)
                    }
                }
            }
            // Registered before ScheduleOrderTransaction so the observer is already in place when
            // the scheduled transaction appears; callbacks run on eventsLoop.
            transactionsManager.state.addObserver(transactionsManagerObserver!!, eventsLoop)

            // Unless the observer has already emitted something in the meantime, currentEvent is
            // Queued here, so this Initial is published again. A collector then sees Initial,
            // Queued, Initial.
            emitEvent(PaymentEvent.Initial)

            transactionsManager.action(
                TransactionsManager.Action.ScheduleOrderTransaction(
                    amounts = parameters.amounts,
                    reference = transactionReference,
                    authorizationRequestId = parameters.authorizationRequestId,
                    softDescriptor = parameters.softDescriptor,
                    paymentIntent = parameters.paymentIntent,
                    locationAddress = parameters.locationAddress,
                    tippingConfiguration = internalTipping,
                    features = isTippingEnabled,
                    readerPaymentProperties = ReaderPaymentProperties.default(),
                    processingMode = processingMode,
                    transactionMetadata = parameters.transactionMetadata,
                    offlineFallbackTimeout = parameters.offlineFallbackTimeout,
                ),
            )
        } catch (e: Exception) {
            datadogUtil.trackDataDogError(e)
            // release() on a wake lock that is not held throws. The lock is therefore released
            // only while held, for example not when acquire itself failed.
            if (wakeLock.isHeld) {
                wakeLock.release()
                debug("[Headless] Wake lock released (payment start failed)")
            }
            emitEvent(
                PaymentEvent.Failed(
                    failureReason = PaymentFailureReason.TechnicalError.GenericTechnicalError(
                        details = "Failed to start payment: ${e.message}",
                    ),
                ),
            )
        }
    }

    /**
     * Each state first gets its side actions in handleState and is then mapped to an event. For
     * Failed, this order removes the observers and releases the wake lock before the Failed event
     * is published.
     */
    private fun observeTransaction(transaction: Transaction) {
        transactionObserver = object : StateObserver<Transaction.State> {
            override fun onNext(state: Transaction.State) {
                handleState(state)
                debug("[Headless] Transaction state: $state")

                // The fallback to Initial gives the states that keep the current event a defined
                // value if nothing has been emitted yet.
                val bridgedEvent = bridgeTransactionState(state, currentEvent ?: PaymentEvent.Initial)
                debug("[Headless] Bridged event: $bridgedEvent")
                emitEvent(bridgedEvent)
            }
        }
        transaction.state.addObserver(transactionObserver!!, eventsLoop)
    }

    /**
     * Only side actions happen here; the published event always comes from bridgeTransactionState.
     */
    private fun handleState(state: Transaction.State) {
        if (state is Transaction.State.SelectReader) {
            // Picks the first listed reader automatically. The flag is set before the action and
            // rolled back when there is no reader or no transaction, so the next SelectReader
            // state tries again.
            if (!selectedReader) {
                val reader = state.readers.firstOrNull()
                if (reader != null) {
                    selectedReader = true
                    val transaction = currentTransaction
                    if (transaction != null) {
                        transaction.action(Transaction.Action.SelectReader(reader.tag))
                    } else {
                        selectedReader = false
                    }
                } else {
                    selectedReader = false
                }
            }
        } else if (state is Transaction.State.PaymentAppList) {
            // tryEmit does not suspend. With replay 1 and DROP_OLDEST, a full buffer drops its
            // oldest entries instead of rejecting the list.
            _internalEvents.tryEmit(
                PaymentFlowEvent.PaymentAppSelection(
                    apps = state.apps.map { PaymentApp(name = it.name) },
                ),
            )
        } else if (state is Transaction.State.Failed) {
            // On devices that are not Torlatro terminals, the failed transaction is completed
            // automatically after 3 seconds on the main looper. The captured transaction is used
            // even though the observers are removed below.
            if (!Build.isTorlatroTerminal() && !Build.isTorlatroTerminalV2()) {
                val transaction = currentTransaction
                if (transaction != null) {
                    Handler(Looper.getMainLooper()).postDelayed(
                        { transaction.action(Transaction.Action.CompleteFailedTransaction) },
                        TimeUnit.SECONDS.toMillis(3),
                    )
                }
            }
            // Cleared before cleanup, so a requestCancellation that arrives afterwards returns
            // early.
            _isActive.set(false)
            cleanupObservers()
        } else if (state is Transaction.State.CompletingFailedTransaction) {
            _isActive.set(false)
            cleanupObservers()
        } else if (state is Transaction.State.Completed) {
            // Session cleanup for Completed is done in bridgeTransactionState().
        } else if (state is Transaction.State.RequireSignature || state is Transaction.State.UploadingSignature) {
            // Signature is not supported in the headless flow, so the transaction is cancelled.
            requestCancellation()
        } else {
            selectedReader = false
        }
    }

    /**
     * event is the last published event and is returned unchanged for states with no public
     * counterpart. Two branches have side effects: WaitingReaderConnected blocks until reader
     * configuration ends, and Completed emits intermediate events and ends the session before
     * returning.
     */
    private fun bridgeTransactionState(
        state: Transaction.State,
        event: PaymentEvent,
    ): PaymentEvent = when (state) {
        // Initialization states
        Transaction.State.Initial,
        is Transaction.State.Initializing,
        is Transaction.State.LoadingPaymentInfo,
        -> PaymentEvent.Initial

        is Transaction.State.LoadingReaders,
        is Transaction.State.SelectReader,
        -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.SelectingReader,
        )

        is Transaction.State.NoReaderAvailable -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.NoReadersAvailable,
        )

        // Reader state
        is Transaction.State.ReservingReader -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.ReservingReader,
        )

        is Transaction.State.WaitingReaderConnected -> waitUntilReaderConfigurationResult(state.readerInfo)

        is Transaction.State.WaitingReaderTurnedOn -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.WaitingReaderTurnedOn,
        )

        is Transaction.State.WakingUpReader -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.WakingUpReader,
        )

        is Transaction.State.ReaderUpdating -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.ReaderUpdating,
        )

        is Transaction.State.UpdateFailed -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.UpdateFailed,
        )

        is Transaction.State.ReaderRebooting -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.ReaderRebooting,
        )

        // Payment states
        is Transaction.State.PresentCard -> {
            // Only a GratuityInfo.Value yields a tip amount, paired with the transaction currency;
            // any other gratuity info gives a null tipAmount.
            val amount = (state.info.gratuity as? GratuityInfo.Value)?.amount?.let { gratuityAmount ->
                Amount(gratuityAmount, state.info.currency)
            }
            // requiresOnDeviceCvm is true only for CardEntryStatus.OnDeviceCVMRequired.
            PaymentEvent.PresentCard(
                tipAmount = amount,
                reader = state.readerInfo.toActiveReader(),
                requiresOnDeviceCvm = state.info.cardEntryStatus == CardEntryStatus.OnDeviceCVMRequired,
            )
        }

        // When on-device CVM is required, PresentCard with the CVM flag is reported
        // instead of CardPresented.
        is Transaction.State.CardPresented -> when {
            state.info.cardEntryStatus == CardEntryStatus.OnDeviceCVMRequired -> PaymentEvent.PresentCard(
                reader = state.readerInfo.toActiveReader(),
                requiresOnDeviceCvm = true,
            )

            else -> PaymentEvent.CardPresented(
                details = CardDetails(
                    entryMode = when (state.cardEntryMode) {
                        // The when is an expression argument, so it must cover every CardEntryMode
                        // value; adding a value to that type stops compilation here until it is
                        // mapped.
                        CardEntryMode.Contactless -> CardDetails.EntryMode.Contactless
                        CardEntryMode.Chip -> CardDetails.EntryMode.Chip
                        CardEntryMode.Magstripe -> CardDetails.EntryMode.Magstripe
                    },
                ),
            )
        }

        is Transaction.State.SelectingInstallment,
        is Transaction.State.SelectInstallment,
        ->
            PaymentEvent.ProcessingPayment(
                step = PaymentEvent.ProcessingPayment.Step.SelectInstallment,
            )

        // The app selection request is emitted from handleState(); the current event is kept
        // while waiting for the host to dispatch its choice.
        is Transaction.State.PaymentAppList -> event

        is Transaction.State.SelectingPaymentApp ->
            PaymentEvent.ProcessingPayment(step = PaymentEvent.ProcessingPayment.Step.SelectingPaymentApp)

        is Transaction.State.PinEntrance -> PaymentEvent.Pin(
            step = PaymentEvent.Pin.Step.PinEntrance(
                digits = state.digits,
                canSkipEntry = state.canSkipPin,
            ),
        )

        is Transaction.State.WrongPinEntered -> PaymentEvent.Pin(
            step = PaymentEvent.Pin.Step.WrongPinEntered(
                attemptsRemaining = state.lastAttempt,
                canSkipEntry = state.canSkipPin,
            ),
        )

        // Reader ready and gratuity states
        is Transaction.State.Preparing -> PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.ReaderReady,
        )

        is Transaction.State.SelectingGratuity -> PaymentEvent.Gratuity(
            step = PaymentEvent.Gratuity.Step.Selecting(
                mode = state.mode.into(),
                gratuity = state.gratuity,
            ),
        )

        is Transaction.State.WaitingForGratuity -> PaymentEvent.Gratuity(
            step = PaymentEvent.Gratuity.Step.WaitingForGratuity(
                mode = state.mode.into(),
            ),
        )

        is Transaction.State.WrongGratuityValue -> PaymentEvent.Gratuity(
            step = PaymentEvent.Gratuity.Step.WrongValueEntered(
                mode = state.mode.into(),
                error = when (state.error) {
                    is GratuityValueError.TooHigh -> PaymentEvent.Gratuity.Step.WrongValueEntered.Error.TooHigh
                    is GratuityValueError.TooLow -> PaymentEvent.Gratuity.Step.WrongValueEntered.Error.TooLow
                },
                sum = state.error.totalAmount,
            ),
        )

        is Transaction.State.CancelingGratuity -> PaymentEvent.Gratuity(
            step = PaymentEvent.Gratuity.Step.Cancelling,
        )

        is Transaction.State.GratuityNotSupported -> PaymentEvent.Gratuity(
            step = PaymentEvent.Gratuity.Step.NotSupported(
                mode = state.mode.into(),
            ),
        )

        // Accessibility and cancelling states have no public event of their own,
        // so the current event is kept.
        is Transaction.State.PreparingAccessibilityConfiguration,
        is Transaction.State.ConfiguringAccessibilityMode,
        is Transaction.State.CancelingAccessibilityMode,
        is Transaction.State.Canceling,
        is Transaction.State.AccessibilityConfiguration,
        ->
            event

        // Signature is not supported in the headless flow
        is Transaction.State.RequireSignature,
        is Transaction.State.UploadingSignature,
        -> event

        // Authorization states
        is Transaction.State.Authorizing -> PaymentEvent.AuthorizePayment.Authorizing

        // Card removal + terminal states
        is Transaction.State.RemoveCard -> PaymentEvent.FinalizePayment.RemoveCard

        is Transaction.State.Approved -> PaymentEvent.AuthorizePayment.Authorized(createPaymentResult(state))

        is Transaction.State.ApprovedScreenDisplaying ->
            PaymentEvent.FinalizePayment.ApprovedScreenDisplaying

        is Transaction.State.ApprovedScreenDisplayed ->
            PaymentEvent.FinalizePayment.ApprovedScreenDisplayed

        is Transaction.State.Completed -> {
            // This reason is read from the state, while the reason stored in the result comes from
            // the payload inside createPaymentResult.
            val readerFailure = state.readerFinalizationFailureReason()
            val result = createPaymentResult(state)
            val completedEvent = PaymentEvent.Completed(result)

            // Events are emitted in the order Authorized → ReaderFinalizationFailed → Completed.
            when {
                // Completed right after Authorizing: report the authorization first.
                event is PaymentEvent.AuthorizePayment.Authorizing -> {
                    // Example: the previous event was Authorizing and a reader failure is present.
                    // Authorized and then ReaderFinalizationFailed are emitted here, and the
                    // observer then emits the returned Completed.
                    emitEvent(PaymentEvent.AuthorizePayment.Authorized(result))
                    if (readerFailure != null) {
                        emitEvent(PaymentEvent.FinalizePayment.ReaderFinalizationFailed(readerFailure))
                    }
                }
                // Report a reader finalization failure that was not reported yet.
                readerFailure != null && event !is PaymentEvent.FinalizePayment.ReaderFinalizationFailed -> {
                    // When the last event already was ReaderFinalizationFailed, it is not emitted
                    // again. With no failure and any previous event other than Authorizing, only
                    // Completed follows.
                    emitEvent(PaymentEvent.FinalizePayment.ReaderFinalizationFailed(readerFailure))
                }
            }

            // The session ends after the events above have been emitted.
            _isActive.set(false)
            // Cleanup runs inside the mapping, so the observers are removed and the wake lock is
            // released before the observer publishes the returned Completed event.
            cleanupObservers()

            completedEvent
        }

        // Failed / BluetoothDisabled
        is Transaction.State.BluetoothDisabled ->
            PaymentEvent.Failed(
                failureReason = PaymentFailureReason.TechnicalError.BluetoothDisabled,
            )

        is Transaction.State.Failed -> {
            // UncertainPayment is reported without a failure reason. Every other reason is
            // converted, with any recorded reader configuration error passed along.
            if (state.reason is TransactionFailureReason.UncertainPayment) {
                PaymentEvent.UncertainPayment
            } else {
                PaymentEvent.Failed(
                    failureReason = state.reason.toPublicFailureReason(
                        readerConfigurationError,
                    ),
                )
            }
        }

        is Transaction.State.CompletingFailedTransaction -> {
            // Mapped exactly like Failed, so the same reason produces an event that emitEvent
            // drops if it equals the one already published.
            if (state.reason is TransactionFailureReason.UncertainPayment) {
                PaymentEvent.UncertainPayment
            } else {
                PaymentEvent.Failed(
                    failureReason = state.reason.toPublicFailureReason(
                        readerConfigurationError,
                    ),
                )
            }
        }
    }

    /**
     * Each event that passes the duplicate check is also tracked as a Datadog action, so repeats
     * are neither tracked nor published.
     */
    private fun emitEvent(event: PaymentEvent) {
        // Drop exact-duplicate events to avoid double-emissions.
        if (currentEvent == event) {
            return
        }

        currentEvent = event

        event.trackDatadogAction(datadogUtil)

        // tryEmit does not suspend. With 10 extra slots and DROP_OLDEST, a slow collector loses
        // the oldest buffered events instead of blocking the caller.
        _events.tryEmit(event)
    }

    // Blocks until the selected reader leaves the Configuring state and records
    // a configuration failure, cancelling the payment in that case.
    private fun waitUntilReaderConfigurationResult(readerInfo: SelectedReaderInfo): PaymentEvent = runBlocking {
        // Cleared first so an error recorded for an earlier reader does not end up in this
        // attempt's failure reason.
        readerConfigurationError = null
        // runBlocking holds the thread running the transaction observer until the paired reader's
        // state is anything other than Configuring. A reader missing from the list maps to null,
        // which passes the filter and ends the wait at once.
        readerManager.observePairedReaders()
            .map { readers ->
                readers.readers.find { it.tag == readerInfo.tag }?.state
            }
            .filter { it != ReaderConnectionState.Connected.Configuring }
            .first()
            .also {
                // Any other state, Connected or null included, only ends the wait; the returned
                // event is the same in every case.
                if (it is ReaderConnectionState.Connected.ConfigurationFailed) {
                    readerConfigurationError = it.error
                    requestCancellation()
                }
            }

        return@runBlocking PaymentEvent.ConnectingToReader(
            step = PaymentEvent.ConnectingToReader.Step.WaitingReaderConnected,
        )
    }

    /**
     * An Approved result never carries a reader finalization failure. The as cast throws
     * ClassCastException if the payload is not a PayPalResultPayload.
     */
    private fun createPaymentResult(state: Transaction.State.Approved): PaymentResult {
        return createPaymentResult(state.result as Transaction.PayPalResultPayload, null)
    }

    private fun createPaymentResult(state: Transaction.State.Completed): PaymentResult {
        val result = state.result as Transaction.PayPalResultPayload
        return createPaymentResult(
            result = result,
            readerFinalizationFailureReason = result.readerFinalizationFailureReason(),
        )
    }

    /**
     * A missing amount becomes 0 and a null isOffline counts as false; the other receipt fields
     * are copied as given.
     */
    private fun createPaymentResult(
        result: Transaction.PayPalResultPayload,
        readerFinalizationFailureReason: PaymentEvent.ReaderFinalizationFailureReason?,
    ): PaymentResult {
        return PaymentResult(
            isOffline = result.isOffline == true,
            receiptDetails = ReceiptDetails(
                amount = result.amount?.value ?: 0,
                cardType = result.cardType,
                lastDigits = result.cardLastDigits,
                accountNumber = result.maskedPan,
                paymentEntryMode = result.cardPaymentEntryMode,
                identifier = result.applicationIdentifier,
                applicationName = result.applicationName,
                tsi = result.tsi,
                tvr = result.tvr,
                authorizationCode = result.authorizationCode,
                cardholderVerificationMethod = result.cardholderVerificationMethod,
            ),
            authorizationAdjustmentEligibility = result.authorizationAdjustmentEligibility,
            maximumCaptureThreshold = result.maximumCaptureThreshold,
            readerFinalizationFailureReason = readerFinalizationFailureReason,
        )
    }

    /**
     * Repeated calls add nothing, since the observers and the job are set to null after removal
     * and the lock is released only while held. currentTransaction is kept.
     */
    private fun cleanupObservers() {
        transactionsManagerObserver?.let { observer ->
            transactionsManager.state.removeObserver(observer)
        }
        currentTransaction?.let { tx ->
            transactionObserver?.let { observer ->
                tx.state.removeObserver(observer)
            }
        }
        transactionsManagerObserver = null
        transactionObserver = null
        offlineEventsJob?.cancel()
        offlineEventsJob = null
        if (wakeLock.isHeld) {
            wakeLock.release()
            debug("[Headless] Wake lock released")
        }
    }
}
