/*
 * Start stores itself as pendingStart, shows Loading, registers managerObserver and asks the
 * manager to schedule a transaction. When an active transaction with the same reference appears,
 * attach takes it and subscribes transactionObserver to it. Each transaction state then goes
 * through onTransactionState and publish, and toViewState turns it into a view state. The fields
 * transaction, pendingStart, lastTransactionState and showingAccessibilityModes are shared by
 * these steps and read again on later intents. Nothing reaches the transaction before attach has
 * run, because action does nothing while transaction is null.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State as S
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State as T
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * Runs one card payment at a time through the [TransactionsManager]: Start schedules a transaction
 * (or, after a Stop, observes the one already running again), every transaction state is shown as
 * the matching [PaymentViewModel.State], and the intents become transaction actions.
 */
internal class PaymentViewModelImpl(private val transactionsManager: TransactionsManager) : PaymentViewModel {

    private val logger = Log.PaymentViewModel

    /**
     * Written only by Start, which switches it to Loading, and by publish. Observers see it
     * through the read-only state below.
     */
    private val _state = MutableState.create<S>(Initial)
    override val state: State<S> = _state

    /**
     * Set only by attach. While it is set, Start observes it again instead of scheduling a new
     * transaction, and every action intent goes to it.
     */
    private var transaction: Transaction? = null
    /**
     * The Start whose transaction has not appeared in the manager yet. It is cleared when that
     * transaction is attached or on CancelActiveTransactions, and a second Start is ignored while
     * it is set.
     */
    private var pendingStart: ViewIntent.Start? = null
    /**
     * Kept so that showing or hiding the accessibility modes can republish the current screen
     * without waiting for a new transaction state.
     */
    private var lastTransactionState: T = T.Initial

    // Shows the accessibility modes over the transaction's state until a mode is picked or hidden.
    private var showingAccessibilityModes = false

    /**
     * One fixed instance, so that each removeObserver call matches the instance that addObserver
     * registered.
     */
    private val transactionObserver = StateObserver<T> { onTransactionState(it) }

    /**
     * On each manager state it looks among the active transactions for the pending reference. For
     * example, with active [A(ref r1), B(ref r2)] and a pending Start with ref r2, B is attached.
     * If several share the reference, lastOrNull takes the last one in the list.
     */
    private val managerObserver = StateObserver<TransactionsManager.State> { state ->
        val start = pendingStart
        // Any manager state other than HasTransaction gives null here, so nothing is attached and
        // the observer keeps waiting.
        val active = (state as? TransactionsManager.State.HasTransaction)?.active
        val scheduled = active?.lastOrNull { it.reference == start?.reference }
        if (start != null && scheduled != null) {
            // Cleared before attach, so a later manager state cannot match and attach a second
            // time.
            pendingStart = null
            attach(scheduled)
        }
    }

    override fun intent(intent: ViewIntent) {
        logger.d("Intent: $intent")
        when (intent) {
            is ViewIntent.Start -> start(intent)
            // Only stops the updates, and the transaction keeps running. A Stop before attach
            // leaves pendingStart and managerObserver in place, so the transaction is still
            // attached when it appears.
            ViewIntent.Stop -> transaction?.state?.removeObserver(transactionObserver)
            ViewIntent.Cancel -> action(Transaction.Action.Cancel)
            // Cancels every active transaction of the manager, not only this one. The attached
            // transaction and its observer are kept, so its cancel states are still published.
            ViewIntent.CancelActiveTransactions -> {
                pendingStart = null
                transactionsManager.state.removeObserver(managerObserver)
                transactionsManager.activeTransactions.value.forEach { it.action(Transaction.Action.Cancel) }
            }
            is ViewIntent.UploadSignature -> action(Transaction.Action.UploadSignature(intent.signature))
            is ViewIntent.SelectInstallment -> action(Transaction.Action.SelectInstallment(intent.option))
            is ViewIntent.SelectApp -> action(Transaction.Action.SelectPaymentsApp(intent.app))
            is ViewIntent.SelectGratuity ->
                action(Transaction.Action.SelectGratuity(intent.gratuity, intent.mode, intent.isPreset))
            ViewIntent.CancelGratuity -> action(Transaction.Action.CancelGratuity)
            // The flag only affects PresentCard and WaitingForGratuity. In other states it stays
            // set but changes nothing until one of those states comes back.
            ViewIntent.ShowAvailableAccessibilityModes -> showAccessibilityModes(true)
            ViewIntent.HideAvailableAccessibilityModes,
            ViewIntent.HideAvailableAccessibilityModesInGratuity -> showAccessibilityModes(false)
            is ViewIntent.SelectAccessibilityMode -> {
                // The flag is cleared before the action, so the next transaction state is shown as
                // its own screen rather than the mode list.
                showingAccessibilityModes = false
                action(Transaction.Action.SelectAccessibilityMode(intent.mode))
            }
            is ViewIntent.ConfigureAccessibilityMode ->
                action(Transaction.Action.ConfigureAccessibilityMode(intent.config))
            ViewIntent.CancelAccessibilityMode -> action(Transaction.Action.CancelAccessibilityConfiguration)
            ViewIntent.CompleteFailedTransaction -> action(Transaction.Action.CompleteFailedTransaction)
        }
    }

    private fun start(intent: ViewIntent.Start) {
        val current = transaction
        if (current != null) {
            // Back after a Stop: the payment keeps running, so only its states are observed again.
            current.state.removeObserver(transactionObserver)
            current.state.addObserver(transactionObserver)
            return
        }
        // A Start that comes while one is already waiting is ignored, together with its amount and
        // reference.
        if (pendingStart != null) return
        pendingStart = intent
        _state.update { Loading }
        // Registered before scheduling, so that a manager update raised during the schedule call
        // is not missed.
        transactionsManager.state.addObserver(managerObserver)
        transactionsManager.action(
            TransactionsManager.Action.ScheduleTransaction(
                intent.amount,
                intent.reference,
                intent.tippingConfiguration,
                intent.features,
                intent.readerPaymentProperties,
                intent.processingMode
            )
        )
    }

    /**
     * The manager observer is dropped first, so later manager states cannot replace the attached
     * transaction.
     */
    private fun attach(scheduled: Transaction) {
        transactionsManager.state.removeObserver(managerObserver)
        transaction = scheduled
        scheduled.state.addObserver(transactionObserver)
    }

    private fun action(action: Transaction.Action) {
        transaction?.action(action)
    }

    private fun showAccessibilityModes(show: Boolean) {
        showingAccessibilityModes = show
        publish(lastTransactionState)
    }

    /**
     * The state is stored before the reader selection and the publish, so an accessibility toggle
     * that follows republishes this state.
     */
    private fun onTransactionState(state: T) {
        lastTransactionState = state
        // The SDK takes the first reader it is offered, as the headless payment does.
        if (state is T.SelectReader) state.readers.firstOrNull()?.let { action(Transaction.Action.SelectReader(it.tag)) }
        publish(state)
    }

    private fun publish(state: T) {
        val mapped = state.toViewState()
        _state.update { mapped }
    }

    /**
     * The accessibility overlay is checked first and wins over the normal mapping. Only
     * PresentCard and WaitingForGratuity carry modes, so with the flag set during, for example,
     * Authorizing, the normal mapping is used.
     */
    private fun T.toViewState(): S {
        val modes: List<AccessibilityModeType>? = when (this) {
            is T.PresentCard -> availableAccessibilityModes
            is T.WaitingForGratuity -> availableAccessibilityModes
            else -> null
        }
        if (showingAccessibilityModes && modes != null) {
            // Neither !! can throw here, because infoOf and readerInfoOf both cover PresentCard
            // and WaitingForGratuity, the only states where modes is non-null.
            val readerInfo = readerInfoOf(this)!!
            val txInfo = infoOf(this)!!
            val supported: List<AccessibilityModeType> = modes
            return object : S.SelectAccessibilityMode {
                override val supportedAccessibilityModes = supported
                override val cardReaderInfo = readerInfo
                override val info = txInfo
            }
        }
        return when (this) {
            is T.Initial -> Initial
            is T.LoadingPaymentInfo, is T.LoadingReaders, is T.SelectReader -> Loading
            is T.BluetoothDisabled -> object : S.BluetoothDisabled {
                override val info = this@toViewState.info
            }
            is T.NoReaderAvailable -> object : S.ConnectReader {
                // A missing pair URI is passed on as an empty string rather than null.
                override val directPairUri = this@toViewState.directPairUri ?: ""
                override val info = this@toViewState.info
            }
            is T.ReservingReader -> object : S.ReservingReader {
                override val tag = readerInfo.tag
                override val info = this@toViewState.info
            }
            is T.WaitingReaderConnected -> object : S.ConnectingToReader, Base(info, readerInfo) {
                override val configuring = this@toViewState.configuring
            }
            is T.WaitingReaderTurnedOn -> object : S.ReaderIsSwitchedOff, Base(info, readerInfo) {}
            is T.Preparing -> object : S.WaitingForReader, Base(info, readerInfo) {}
            // WakingUpReader and CancelingGratuity carry the reader without StateWithReaderInfo.
            is T.WakingUpReader -> object : S.WakingUpReader {
                override val cardReaderInfo = readerInfo
                override val info = this@toViewState.info
            }
            is T.ReaderUpdating -> object : S.ReaderUpdating, Base(info, readerInfo) {
                override val progress = this@toViewState.progress.toInt()
            }
            is T.UpdateFailed -> object : S.UpdateFailed, Base(info, readerInfo) {
                override val error = this@toViewState.error
            }
            is T.ReaderRebooting -> object : S.ReaderRebooting, Base(info, readerInfo) {}
            is T.SelectInstallment -> object : S.SelectInstallment {
                override val options = this@toViewState.options
                override val info = this@toViewState.info
            }
            is T.SelectingInstallment -> object : S.SelectingInstallment {
                override val option = this@toViewState.option
                override val info = this@toViewState.info
            }
            is T.WaitingForGratuity -> object : S.WaitingForGratuity, Base(info, readerInfo) {
                override val mode = this@toViewState.mode
                override val allowCents = this@toViewState.allowCents
                override val maxPercentage = this@toViewState.maxPercentage
                override val supportedAccessibilityModes = availableAccessibilityModes
            }
            is T.SelectingGratuity -> object : S.SelectingGratuity, Base(info, readerInfo) {
                override val mode = this@toViewState.mode
                // A gratuity that has not been set is shown as 0.
                override val amount = gratuity ?: 0L
                override val isPreset = isFromPreset
            }
            is T.WrongGratuityValue -> object : S.WrongGratuityValue, Base(info, readerInfo) {
                override val mode = this@toViewState.mode
                override val error = this@toViewState.error
            }
            is T.GratuityNotSupported -> object : S.GratuityNotSupported, Base(info, readerInfo) {
                override val mode = this@toViewState.mode
            }
            is T.CancelingGratuity -> object : S.CancelingGratuity {
                override val cardReaderInfo = readerInfo
                override val info = this@toViewState.info
            }
            is T.Initializing -> object : S.StartingTransaction, Base(info, readerInfo) {}
            is T.PresentCard -> object : S.PresentCard, Base(info, readerInfo) {
                // True exactly when the reader offers at least one accessibility mode; the mode
                // list itself is shown only through the overlay above.
                override val hasAccessibilitySupport = availableAccessibilityModes.isNotEmpty()
            }
            is T.PreparingAccessibilityConfiguration -> object : S.SelectingAccessibilityMode, Base(info, readerInfo) {
                override val mode = accessibilityMode
            }
            is T.AccessibilityConfiguration -> object : S.ConfigureAccessibilityMode, Base(info, readerInfo) {
                override val mode = accessibilityMode
                override val configurations = configuration
            }
            is T.ConfiguringAccessibilityMode -> object : S.ConfiguringAccessibilityMode, Base(info, readerInfo) {
                override val mode = accessibilityMode
                override val configuration = accessibilityConfiguration
            }
            is T.CancelingAccessibilityMode -> object : S.CancelingAccessibilityMode, Base(info, readerInfo) {}
            is T.CardPresented -> object : S.CardPresented, Base(info, readerInfo) {
                override val cardEntryMode = this@toViewState.cardEntryMode
            }
            is T.PaymentAppList -> object : S.PaymentAppsList, Base(info, readerInfo) {
                // Only the app names reach the view, while a selected app is reported by its id
                // (see SelectingPaymentApp).
                override val apps = this@toViewState.apps.map { it.name }
                override val cardEntryMode = this@toViewState.cardEntryMode
            }
            is T.SelectingPaymentApp -> object : S.SelectingPaymentsApp, Base(info, readerInfo) {
                override val appIndex = app.id
                override val cardEntryMode = this@toViewState.cardEntryMode
            }
            is T.PinEntrance -> object : S.PinEntrance, Base(info, readerInfo) {
                override val digits = this@toViewState.digits
                override val canSkipPinEntrance = canSkipPin
            }
            is T.WrongPinEntered -> object : S.WrongPinEntered, Base(info, readerInfo) {
                override val canSkipPinEntrance = canSkipPin
                override val lastAttempt = this@toViewState.lastAttempt
            }
            is T.Authorizing -> object : S.Authorizing, Base(info, readerInfo) {
                override val cardEntryMode = this@toViewState.cardEntryMode
            }
            is T.RequireSignature -> object : S.RequireSignature, Base(info, readerInfo) {
                override val merchantInfo = this@toViewState.merchantInfo
                override val cardInfo = this@toViewState.cardInfo
            }
            is T.UploadingSignature -> object : S.UploadingSignature, Base(info, readerInfo) {}
            is T.Approved, is T.ApprovedScreenDisplaying, is T.ApprovedScreenDisplayed ->
                object : S.Approved, Base(infoOf(this)!!, readerInfoOf(this)!!) {}
            is T.RemoveCard -> object : S.WaitingCardRemoval, Base(info, readerInfo) {}
            is T.Canceling -> Canceling
            is T.Completed -> object : S.Completed, Base(info, readerInfo) {
                override val result = this@toViewState.result
                override val cardEntryMode = this@toViewState.cardEntryMode
                // Completed, Failed and CompletingFailedTransaction all report the connection type
                // through connectionType.
                override val readerConnectionType = connectionType(reader, readerInfo)
            }
            is T.Failed -> failed(reason, connectionType(reader, readerInfo))
            is T.CompletingFailedTransaction -> failed(reason, connectionType(reader, readerInfo))
        }
    }

    /**
     * Failed and CompletingFailedTransaction both end up in this same view state, so the view
     * cannot tell them apart.
     */
    private fun failed(failure: com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason, type: String) =
        object : S.Failed {
            override val reason = failure
            override val readerConnectionType = type
        }

    /**
     * Covers only the two overlay states and the three approved states. Every other state gives
     * null, which is fine because only those callers use this.
     */
    private fun infoOf(state: T): TransactionInfo? = when (state) {
        is T.PresentCard -> state.info
        is T.WaitingForGratuity -> state.info
        is T.Approved -> state.info
        is T.ApprovedScreenDisplaying -> state.info
        is T.ApprovedScreenDisplayed -> state.info
        else -> null
    }

    /**
     * Lists the same five states as infoOf, so the two lookups always agree on which states give
     * non-null.
     */
    private fun readerInfoOf(state: T): SelectedReaderInfo? = when (state) {
        is T.PresentCard -> state.readerInfo
        is T.WaitingForGratuity -> state.readerInfo
        is T.Approved -> state.readerInfo
        is T.ApprovedScreenDisplaying -> state.readerInfo
        is T.ApprovedScreenDisplayed -> state.readerInfo
        else -> null
    }

    /**
     * A MultiTransportReader reports its current transport, or the previous one if none is active,
     * or Unknown. Other readers are judged by readerInfo: no info gives Unknown, an integrated
     * reader gives "Integrated", anything else gives "Bluetooth".
     */
    private fun connectionType(reader: Reader?, readerInfo: SelectedReaderInfo?): String = when {
        reader is MultiTransportReader ->
            (reader.activeTransportType.value ?: reader.previousActiveTransportType)?.text ?: UNKNOWN
        readerInfo == null -> UNKNOWN
        readerInfo.capabilities.isIntegratedReader -> "Integrated"
        else -> "Bluetooth"
    }

    /**
     * Provides info and cardReaderInfo once for both interfaces. Each anonymous state that extends
     * it only adds its own fields.
     */
    private abstract class Base(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo) :
        PaymentViewModel.StateWithTransactionInfo, PaymentViewModel.StateWithReaderInfo

    /**
     * The singleton states override toString with a fixed name, since the intent log prints
     * objects as text.
     */
    private object Initial : S.Initial {
        override fun toString() = "Initial"
    }

    private object Loading : S.Loading {
        override fun toString() = "Loading"
    }

    private object Canceling : S.Canceling {
        override fun toString() = "Canceling"
    }

    private companion object {
        const val UNKNOWN = "Unknown"
    }
}
