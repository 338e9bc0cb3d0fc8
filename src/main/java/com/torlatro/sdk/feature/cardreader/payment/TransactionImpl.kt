/*
 * Runs one card-reader payment as a state machine: callers and observers turn events into
 * Transaction.Action values, action() queues each one on the events loop, and the reduce overloads
 * pick the next Transaction.State for the current state. On each transition, mutate sends reader
 * commands and adds or removes observers on the payment configuration, the available-readers
 * provider, the connection checker and the chosen reader, so each subscription lasts only while
 * the state needs it. Observer callbacks only post new actions, so every state change goes through
 * the same queue. The flow runs from payment configuration through reader selection, reservation
 * and wake-up, gratuity, instalment and accessibility steps, card entry, PIN and authorisation, to
 * Completed or Failed, with CompletingFailedTransaction after Failed.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State.HasGratuityValue
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.AvailableReaders
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.BluetoothDisabled
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.Cancel
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.CancelGratuity
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.DirectPair
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.NotInitialized
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.ReaderConnectionAvailable
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.SelectAccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.SelectGratuity
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.UpdateReaderState
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Canceling
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.CancelingGratuity
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Failed
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Initializing
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Preparing
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.PreparingAccessibilityConfiguration
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.ReservingReader
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.SelectInstallment
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WakingUpReader
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WrongGratuityValue
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter.Event.TippingCompletedTrackEvent
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter.Event.TippingInProgressEvent
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.AuthRequired
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByUser
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Declined
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity.GratuityValueInvalid
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity.TippingAmountError
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.SelectingInstallment
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.meta.PlatformClock
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

/**
 * Holds the transaction's id and reference and the collaborators that the reducers and mutate use:
 * the payment configuration state, observed only while payment info loads, the readers provider,
 * an optional connection checker, the validators, an analytics reporter and the clock used for
 * reservation deadlines. Without a connection checker, this class produces no
 * connection-availability actions, so states such as BluetoothDisabled wait only on the other
 * actions they accept.
 */
internal class TransactionImpl(
    override val id: UUID,
    override val reference: TransactionReference,
    private val paymentConfigState: com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State>,
    private val reporter: TransactionAnalyticsReporter,
    private val readersProviderHolder: AvailableReadersProvider,
    private val translations: Translations,
    private val clock: PlatformClock,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val paymentMethodValidator: PaymentMethodValidator,
    private val offlineTransactionValidator: OfflineTransactionValidator,
    private val gratuityValidator: CardGratuityValidator,
    private val eventsLoop: EventsLoop,
) : Transaction {

    /**
     * Logger tagged with this transaction's id string, so its lines, such as the reader-instance
     * change in handleAvailableReadersAction, can be told apart between transactions.
     */
    internal val logger = Log.transaction.get(id.toString())

    /**
     * Deadline length for reader waits: 20 seconds gives 20000 here. It is added to
     * clock.timeSinceBoot to make timeoutAt, so with timeSinceBoot at 5000 the deadline is 25000.
     * Both values must be in the same unit for the comparisons in the waiting reducers to hold.
     */
    private val reservingReaderTimeoutMillis = 20.seconds.inWholeMilliseconds

    /**
     * Every state change runs mutate, so moving between states is what sends reader commands and
     * adds and removes the observers.
     */
    private val _state: MutableState<Transaction.State> =
        MutableState.create(Transaction.State.Initial as Transaction.State, TransactionImplStateReference(this))

    /**
     * Read-only view of _state handed to callers; in this class it changes only through blocks
     * that action() posts to the events loop.
     */
    override val state: com.torlatro.sdk.commons.state.State<Transaction.State> = _state

    /**
     * Attached to the current reader's state by mutateReaderStateSubscription. Every reader state,
     * including the transaction-specific subtypes, is wrapped in UpdateReaderState and queued, so
     * the reducers handle it through the same queue as every other action.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override
        fun onNext(state: ReaderState) {
            action(Transaction.Action.UpdateReaderState(state))
        }
    }

    /**
     * Turns the provider state into actions. AvailableReaders carries the reader list, and
     * NotInitialized becomes its own action, which most reader-selection states turn into Failed
     * with AuthRequired. Any other provider state is dropped, so the transaction keeps waiting.
     * The observer is added only while observeReadersProvider holds for the state.
     */
    private val availableReadersObserver = object : StateObserver<AvailableReadersProvider.State> {
        override
        fun onNext(state: AvailableReadersProvider.State) {
            if (state is AvailableReadersProvider.State.AvailableReaders) {
                action(Transaction.Action.AvailableReaders(state.readers))
            } else if (state is AvailableReadersProvider.State.NotInitialized) {
                action(Transaction.Action.NotInitialized)
            }
        }
    }

    /**
     * Maps the checker to two actions: Available lets BluetoothDisabled go back to
     * LoadingPaymentInfo, and BluetoothDisabled moves the loading and reader-selection states into
     * the BluetoothDisabled state. Other checker states produce nothing. The observer is attached
     * only while observeReaderConnectionAvailability holds, and only when a checker was given.
     */
    private val readerConnectionAvailabilityObserver =
        object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
            override
            fun onNext(state: ReaderConnectionAvailabilityChecker.State) {
                if (state is ReaderConnectionAvailabilityChecker.State.Available) {
                    action(Transaction.Action.ReaderConnectionAvailable)
                } else if (state is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled) {
                    action(Transaction.Action.BluetoothDisabled)
                }
            }
        }

    /**
     * Feeds the configuration result to LoadingPaymentInfo. A configuration becomes
     * PaymentConfigValue, while NoConfiguration and Offline both become NoPaymentConfig, which
     * fails the transaction with AuthRequired. The waiting and loading states send nothing, so the
     * transaction stays in LoadingPaymentInfo until a final answer arrives or another action moves
     * it on.
     */
    private val userConfigObserver =
        object : StateObserver<PaymentConfigurationManager.State> {
            override
            fun onNext(state: PaymentConfigurationManager.State) {
                when (state) {
                    is PaymentConfigurationManager.State.HasConfiguration ->
                        action(Transaction.Action.PaymentConfigValue(state.configuration))
                    is PaymentConfigurationManager.State.NoConfiguration ->
                        action(Transaction.Action.NoPaymentConfig)
                    is PaymentConfigurationManager.State.Offline ->
                        action(Transaction.Action.NoPaymentConfig)
                    is PaymentConfigurationManager.State.WaitingForNetwork,
                    is PaymentConfigurationManager.State.WaitingForRetry,
                    is PaymentConfigurationManager.State.Loading,
                    is PaymentConfigurationManager.State.LoadingOffline -> Unit
                }
            }
        }

    /**
     * Does not reduce at once: the posted block updates _state with a TransactionImplActionReducer
     * built from this instance and the action, so every change to _state in this class runs from a
     * block on eventsLoop.
     */
    override fun action(action: Transaction.Action) {
        eventsLoop.post { _state.update(TransactionImplActionReducer(this, action)) }
    }

    // Sends reader commands and (un)subscribes observers on state transitions.
    internal fun mutate(old: Transaction.State, new: Transaction.State) {
        // Reader commands depend on the new state. Preparing sends Start with the transaction
        // info, except after another Preparing or after ConfiguringAccessibilityMode or
        // CancelingAccessibilityMode. Those two reach Preparing only on a TransactionStarted
        // reader state, so Start is not sent again. WakingUpReader, UploadingSignature and
        // CancelingGratuity likewise send their command only when entered from a different state
        // type, so a move between two states of the same type does not repeat it.
        when (new) {
            is Transaction.State.Preparing -> when (old) {
                is Transaction.State.Preparing,
                is Transaction.State.ConfiguringAccessibilityMode,
                is Transaction.State.CancelingAccessibilityMode,
                -> Unit

                else -> new.reader.command(TransactionReaderCommands.Start(new.info))
            }

            is Transaction.State.WakingUpReader -> when (old) {
                is Transaction.State.WakingUpReader -> Unit
                else -> new.reader.command(ReaderCommand.WakeUp)
            }

            is Transaction.State.UploadingSignature -> when (old) {
                is Transaction.State.UploadingSignature -> Unit
                else -> new.reader.command(TransactionReaderCommands.SignatureCollected(id, new.signature))
            }

            is Transaction.State.Canceling -> {
                // Sent whenever the new state is Canceling, with this transaction's id and a
                // CanceledByUser reason. The Canceling reducer then waits for the reader: Declined
                // or a disconnect ends in Failed, while Completing still ends in Completed.
                new.reader.command(
                    TransactionReaderCommands.Cancel(id, TransactionFailureReason.CanceledByUser(translations)),
                )
            }

            is Transaction.State.PreparingAccessibilityConfiguration -> {
                // Asks the reader for the options of the chosen accessibility mode. The reader
                // answers with SelectingAccessibilityMode, which
                // PreparingAccessibilityConfiguration turns into AccessibilityConfiguration.
                new.reader.command(TransactionReaderCommands.RequestAccessibilityMode(id, new.accessibilityMode))
            }

            is Transaction.State.ConfiguringAccessibilityMode -> {
                // Sends the mode chosen earlier together with the configuration the user picked.
                // The reader's TransactionStarted then leads back to Preparing, with the choice
                // stored in the transaction info.
                new.reader.command(
                    TransactionReaderCommands.ConfigureAccessibilityMode(
                        id,
                        new.accessibilityMode,
                        new.accessibilityConfiguration,
                    ),
                )
            }

            is Transaction.State.CancelingAccessibilityMode -> {
                // Drops the pending accessibility setup. A later TransactionStarted returns to
                // Preparing with the transaction info unchanged apart from the gratuity decision.
                new.reader.command(TransactionReaderCommands.CancelAccessibilityModeConfiguration(id))
            }

            is Transaction.State.SelectingInstallment -> {
                // Uses the id of the info held by the state. That info came from the reader's
                // SelectingInstallment state, so the choice is tied to the transaction the reader
                // offered the options for.
                new.reader.command(
                    InstallmentManager.Command.SelectInstallment(new.info.id, new.option),
                )
            }

            is Transaction.State.SelectingPaymentApp -> {
                // Sends the id of the app picked by index in PaymentAppList. The reader's
                // Initialized state then returns the flow to CardPresented.
                new.reader.command(
                    TransactionsInitializer.Command.SelectExtApp(new.info.id, new.app.id),
                )
            }

            is Transaction.State.SelectingGratuity -> {
                // Validates the chosen gratuity against the transaction info and the reader model
                // before anything reaches the reader. Both Valid and Skipped send SetGratuityValue
                // with result.new. Any other result cancels the whole transaction for this id with
                // a GratuityError reason.
                val command = when (val result = gratuityValidator.validateGratuity(new.info, new.gratuity, new.readerInfo.model)) {
                    is CardGratuityValidator.Result.Valid -> GratuityManager.Command.SetGratuityValue(result.new)
                    is CardGratuityValidator.Result.Skipped -> GratuityManager.Command.SetGratuityValue(result.new)
                    else -> TransactionReaderCommands.Cancel(id, TransactionFailureReason.GratuityError(translations))
                }
                new.reader.command(command)
            }
            is Transaction.State.CancelingGratuity -> when (old) {
                is Transaction.State.CancelingGratuity -> Unit
                else -> new.reader.command(GratuityManager.Command.SetGratuityValue(new.info))
            }

            is Transaction.State.CompletingFailedTransaction -> {
                // The reader is optional here. With no reader no command is sent; otherwise
                // Complete carries the id of the failed transaction's info.
                new.reader?.command(TransactionReaderCommands.Complete(new.info.id))
            }

            else -> Unit
        }

        // Payment configuration is observed only while the state is LoadingPaymentInfo. Comparing
        // the old and new types adds the observer exactly on entry and removes it exactly on exit,
        // so a stay in LoadingPaymentInfo does not add it twice.
        val isPreviousConfig = old is Transaction.State.LoadingPaymentInfo
        val isConfigRequired = new is Transaction.State.LoadingPaymentInfo
        if (!isPreviousConfig && isConfigRequired) {
            paymentConfigState.addObserver(userConfigObserver, eventsLoop)
        }
        if (isPreviousConfig && !isConfigRequired) {
            paymentConfigState.removeObserver(userConfigObserver)
        }

        // The readers-provider observer follows observeReadersProvider the same way: it is added
        // on the false-to-true edge, removed on the true-to-false edge, and left alone while the
        // flag stays true, for example between SelectReader and ReservingReader.
        if (!old.observeReadersProvider && new.observeReadersProvider) {
            readersProviderHolder.state.addObserver(availableReadersObserver, eventsLoop)
        }
        // LoadingReaders moves on only with a reader list, so leaving a wait for the reader the
        // observer is added again and the current list is delivered.
        if (new is Transaction.State.LoadingReaders &&
            (old is Transaction.State.WaitingReaderConnected || old is Transaction.State.WaitingReaderTurnedOn)
        ) {
            // Removing before adding keeps a single registration. The flag is true on both sides
            // of this transition, so the edge checks above and below do nothing here.
            readersProviderHolder.state.removeObserver(availableReadersObserver)
            readersProviderHolder.state.addObserver(availableReadersObserver, eventsLoop)
        }

        if (old.observeReadersProvider && !new.observeReadersProvider) {
            readersProviderHolder.state.removeObserver(availableReadersObserver)
        }

        // The connection checker is optional; without one this block is skipped and no connection
        // actions are produced. With one, its observer is added when
        // observeReaderConnectionAvailability turns true and removed when it turns false, which
        // for NoReaderAvailable also depends on directPairUri.
        readerConnectionAvailabilityChecker?.let { checker ->
            if (!old.observeReaderConnectionAvailability && new.observeReaderConnectionAvailability) {
                checker.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            }
            if (old.observeReaderConnectionAvailability && !new.observeReaderConnectionAvailability) {
                checker.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }

        // Every call passes both states to the analytics reporter, including transitions that send
        // no reader command.
        reporter.report(old, new)
        // Runs last. It throws AssertionError when two consecutive non-Failed states hold
        // different readers, and by then the commands and the report for this transition have
        // already gone out.
        mutateReaderStateSubscription(old, new)
    }

    /**
     * Dispatches on the current state's type. Each branch is smart-cast, so Kotlin picks the
     * overload for that exact state. The when is an expression without else, so it must cover
     * every Transaction.State subtype, and adding a state will not compile until a branch is added
     * here. Each overload returns current to ignore the action, returns a new state, or throws
     * IllegalTransitionException for actions it does not list.
     */
    internal fun reduce(current: Transaction.State, action: Transaction.Action): Transaction.State = when (current) {
        is Transaction.State.Initial -> reduce(current, action)
        is Transaction.State.BluetoothDisabled -> reduce(current, action)
        is Transaction.State.LoadingPaymentInfo -> reduce(current, action)
        is Transaction.State.LoadingReaders -> reduce(current, action)
        is Transaction.State.NoReaderAvailable -> reduce(current, action)
        is Transaction.State.SelectReader -> reduce(current, action)
        is Transaction.State.ReservingReader -> reduce(current, action)
        is Transaction.State.WaitingReaderConnected -> reduce(current, action)
        is Transaction.State.WaitingReaderTurnedOn -> reduce(current, action)
        is Transaction.State.ReaderUpdating -> reduce(current, action)
        is Transaction.State.UpdateFailed -> reduce(current, action)
        is Transaction.State.ReaderRebooting -> reduce(current, action)
        is Transaction.State.WakingUpReader -> reduce(current, action)
        is Transaction.State.Preparing -> reduce(current, action)
        is Transaction.State.WaitingForGratuity -> reduce(current, action)
        is Transaction.State.GratuityNotSupported -> reduce(current, action)
        is Transaction.State.CancelingGratuity -> reduce(current, action)
        is Transaction.State.SelectingGratuity -> reduce(current, action)
        is Transaction.State.WrongGratuityValue -> reduce(current, action)
        is Transaction.State.SelectInstallment -> reduce(current, action)
        is Transaction.State.SelectingInstallment -> reduce(current, action)
        is Transaction.State.Initializing -> reduce(current, action)
        is Transaction.State.PresentCard -> reduce(current, action)
        is Transaction.State.PreparingAccessibilityConfiguration -> reduce(current, action)
        is Transaction.State.AccessibilityConfiguration -> reduce(current, action)
        is Transaction.State.ConfiguringAccessibilityMode -> reduce(current, action)
        is Transaction.State.CancelingAccessibilityMode -> reduce(current, action)
        is Transaction.State.CardPresented -> reduce(current, action)
        is Transaction.State.PaymentAppList -> reduce(current, action)
        is Transaction.State.SelectingPaymentApp -> reduce(current, action)
        is Transaction.State.PinEntrance -> reduce(current, action)
        is Transaction.State.WrongPinEntered -> reduce(current, action)
        is Transaction.State.Authorizing -> reduce(current, action)
        is Transaction.State.RemoveCard -> reduce(current, action)
        is Transaction.State.Approved -> reduce(current, action)
        is Transaction.State.ApprovedScreenDisplaying -> reduce(current, action)
        is Transaction.State.ApprovedScreenDisplayed -> reduce(current, action)
        is Transaction.State.RequireSignature -> reduce(current, action)
        is Transaction.State.UploadingSignature -> reduce(current, action)
        is Transaction.State.Canceling -> reduce(current, action)
        is Transaction.State.Completed -> reduce(current, action)
        is Transaction.State.Failed -> reduce(current, action)
        is Transaction.State.CompletingFailedTransaction -> reduce(current, action)
    }

    /**
     * Accessibility modes come only from readers that implement ReaderWithAccessibilitySupport.
     * Any other reader yields an empty list, which states such as PresentCard and
     * WaitingForGratuity then carry as their available modes.
     */
    private val Reader.availableAccessibilityModes: List<AccessibilityModeType>
        get() = if (this is ReaderWithAccessibilitySupport) {
            modes()
        } else {
            emptyList()
        }

    /**
     * Marks the states in which Bluetooth availability is observed: BluetoothDisabled, the reader
     * loading, selection and reservation waits, and WakingUpReader. For every other state the flag
     * is false, so mutate removes the observer when the flow leaves this group.
     */
    private val Transaction.State.observeReaderConnectionAvailability: Boolean
        get() = when (val state = this) {
            is Transaction.State.BluetoothDisabled -> true
            is Transaction.State.LoadingReaders -> true
            is Transaction.State.SelectReader -> true
            is Transaction.State.ReservingReader -> true
            is Transaction.State.WaitingReaderConnected -> true
            is Transaction.State.WaitingReaderTurnedOn -> true
            is Transaction.State.NoReaderAvailable ->
                /*
                    Observed only while no direct pairing is in progress
                */
                state.directPairUri == null
            is Transaction.State.WakingUpReader -> true
            else -> false
        }

    /**
     * Marks the states in which the reader list can change the outcome: loading, selecting, no
     * reader, and the reservation waits. ReaderUpdating and WakingUpReader are not in the list, so
     * the provider is not observed while a reader updates or wakes.
     */
    private val Transaction.State.observeReadersProvider: Boolean
        get() = when (this) {
            is Transaction.State.LoadingReaders -> true
            is Transaction.State.SelectReader -> true
            is Transaction.State.NoReaderAvailable -> true
            is Transaction.State.ReservingReader -> true
            is Transaction.State.WaitingReaderConnected -> true
            is Transaction.State.WaitingReaderTurnedOn -> true
            else -> false
        }

    /**
     * Reacts to a new reader list while a specific reader is reserved or awaited, matching it by
     * the tag in currentReaderInfo. T only lets the caller's own state be returned unchanged. The
     * result is either that state or a fresh SelectReader or NoReaderAvailable with no excluded
     * readers.
     */
    private fun <T : Transaction.State> handleAvailableReadersAction(
        availableReaders: Transaction.Action.AvailableReaders,
        currentState: T,
        currentTransactionInfo: TransactionInfo,
        currentReaderInfo: SelectedReaderInfo,
        currentReader: Reader,
    ): Transaction.State {
        // Takes the first entry with the reserved tag, so if a list holds the same tag twice,
        // order decides which entry is used.
        val reader = availableReaders.readers.firstOrNull {
            it.tag == currentReaderInfo.tag
        }?.reader

        if (reader != null) {
            // Instances are compared with !=, that is with equals, so a reader object not equal to
            // the one held forces reselection. mutateReaderStateSubscription throws if two
            // consecutive non-Failed states hold different readers, so the new instance is reached
            // through SelectReader and a fresh reservation instead of being swapped into the
            // current state.
            if (reader != currentReader) {
                /*
                    Same tag, but a different reader instance
                */
                logger.d("Reader instance has changed, re-selecting reader to listen reader states from right instance")
                return Transaction.State.SelectReader(currentTransactionInfo, availableReaders.readers, emptySet())
            } else {
                // Same tag and same instance: nothing relevant changed, so the current state
                // object is kept.
                return currentState
            }
        } else {
            /*
                The current reader is no longer among the available readers
            */
            return if (availableReaders.readers.isNotEmpty()) {
                // Example: with reserved tag A, a new list [B, C] gives SelectReader over B and C,
                // and an empty list gives NoReaderAvailable. The exclusions built up so far are
                // dropped in both cases.
                Transaction.State.SelectReader(currentTransactionInfo, availableReaders.readers, emptySet())
            } else {
                Transaction.State.NoReaderAvailable(currentTransactionInfo, emptySet())
            }
        }
    }

    /**
     * Decides, once a reader model is known, whether the reader should be asked for a gratuity.
     * The first gratuity config for that model must exist, be enabled and available, and have an
     * apiStyle. Only then does a NotRequested gratuity become Requested; a gratuity that is not
     * NotRequested is kept as it is.
     */
    private fun TransactionInfo.maybeRequestGratuity(readerModel: ReaderModel): TransactionInfo {
        val transactionInfo = this
        // gratuityConfigs may hold null entries, and the safe call makes them never match.
        // Example: configs [null, config for model X] with reader model X finds the second entry.
        val gratuityConfig = transactionInfo.paymentConfiguration.gratuityConfigs.firstOrNull {
            it?.readerModel == readerModel
        }

        val isGratuityConfigValid = gratuityConfig != null &&
                gratuityConfig.isEnabled &&
                gratuityConfig.isAvailable &&
                gratuityConfig.apiStyle != null

        // Example: gratuity NotRequested with a valid config gives Requested; NotRequested with
        // apiStyle null stays NotRequested; a gratuity already Requested stays Requested whatever
        // the config says.
        val gratuityInfo = if (transactionInfo.gratuity !is GratuityInfo.NotRequested || !isGratuityConfigValid) {
            transactionInfo.gratuity
        } else {
            GratuityInfo.Requested
        }

        // The amount is recomputed with amount() and written back together with the gratuity, so
        // the info always passes through mutate, even when the gratuity is unchanged.
        return transactionInfo.mutate(amount = transactionInfo.amount(), gratuity = gratuityInfo)
    }

    /**
     * Keeps readerStateObserver on a single reader. A Failed state counts as having no reader even
     * though it stores one, so entering Failed detaches the observer. CompletingFailedTransaction
     * is not excluded, so leaving Failed for it attaches the observer again if its readerOrNull is
     * not null.
     */
    private fun mutateReaderStateSubscription(oldState: Transaction.State, newState: Transaction.State) {
        val isInRightState: (Transaction.State) -> Boolean = { it !is Transaction.State.Failed }

        val oldReader = if (isInRightState(oldState)) oldState.readerOrNull() else null
        val newReader = if (isInRightState(newState)) newState.readerOrNull() else null

        // Four cases: a reader appears (attach), the same reader stays (nothing), the reader
        // disappears (detach from the old one), or one non-null reader is replaced by another
        // (AssertionError). The last case enforces the rule that a change of reader passes through
        // a state without one.
        if (newReader != null) {
            if (oldReader == null) {
                newReader.state.addObserver(readerStateObserver, eventsLoop)
            } else if (oldReader != newReader) {
                throw AssertionError()
            }
        } else if (oldReader != null) {
            oldReader.state.removeObserver(readerStateObserver)
        }
    }

    /**
     * Handles the reader's transaction states after Start was sent. A reader state whose
     * transaction id differs from this info's id is not acted on; the flow falls back to
     * LoadingReaders with no exclusions. Example: info id X and a reader state for id Y give
     * LoadingReaders(info, {}).
     */
    private fun onTransactionReaderStatesWhilePreparing(
        current: Transaction.State.Preparing,
        state: TransactionReaderStates,
    ): Transaction.State {
        if (state.transaction.id != current.info.id) {
            return Transaction.State.LoadingReaders(current.info, emptySet())
        }
        // Declined fails with the reader's reason. RequestingGratuity waits for a tip using the
        // reader's request type, maximum percentage and cents flag. SelectingInstallment and
        // HasFinalAmount switch to the transaction info the reader reports rather than the one
        // held. Other transaction states, TransactionStarted among them, leave Preparing
        // unchanged.
        return when (state) {
            is TransactionReaderStates.Declined -> Transaction.State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )
            is TransactionReaderStates.RequestingGratuity -> Transaction.State.WaitingForGratuity(
                current.info,
                current.readerInfo,
                state.requestType,
                state.maxPercentage,
                state.allowCents,
                current.reader,
                current.reader.availableAccessibilityModes,
            )
            is TransactionReaderStates.SelectingInstallment -> Transaction.State.SelectInstallment(
                state.transaction,
                current.readerInfo,
                state.options,
                current.reader
            )
            is TransactionReaderStates.HasFinalAmount -> {
                Transaction.State.Initializing(state.transaction, current.readerInfo, current.reader)
            }
            else -> current
        }
    }

    /**
     * Maps a reader update state to the next transaction state. When the reader's configuration
     * marks the software update as Necessary, Failed, Rebooting and Started become UpdateFailed,
     * ReaderRebooting and ReaderUpdating, each with reader info refreshed from the update state
     * under the original tag. Otherwise the update does not block: a reader that is also
     * ReadyForTransaction while the transaction waits for it moves on to Preparing, and other
     * states keep current.
     */
    private fun onUpdatingReader(
        current: Transaction.State,
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        reader: Reader,
        readerState: ReaderState.Updating,
    ): Transaction.State {
        return when (readerState.configuration.softwareUpdate) {
            ReaderSoftwareUpdate.Necessary -> when (readerState) {
                is UpdateReaderStates.Failed -> Transaction.State.UpdateFailed(
                    info,
                    SelectedReaderInfo(
                        readerInfo.tag,
                        readerState.info,
                        readerState.stats
                    ),
                    readerState.error,
                    reader
                )
                is UpdateReaderStates.Rebooting -> Transaction.State.ReaderRebooting(
                    info,
                    SelectedReaderInfo(
                        readerInfo.tag,
                        readerState.info,
                        readerState.stats
                    ),
                    reader
                )
                is UpdateReaderStates.Started -> Transaction.State.ReaderUpdating(
                    info,
                    SelectedReaderInfo(
                        readerInfo.tag,
                        readerState.info,
                        readerState.stats
                    ),
                    toUpdateProgress(readerState.stats),
                    reader
                )
                else -> current
            }
            else -> {
                // An Updating reader state can also be a ReadyForTransaction. Only in that case
                // can the waiting states move on while a non-mandatory update runs.
                val isReady = readerState is TransactionReaderStates.ReadyForTransaction
                when {
                    // The four waiting states build the same Preparing: the gratuity is decided
                    // for the reserved model, and the reader info is taken from the update state
                    // under the reserved tag.
                    current is Transaction.State.ReservingReader && isReady ->
                        Transaction.State.Preparing(
                            info.maybeRequestGratuity(current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                readerState.info,
                                readerState.stats
                            ),
                            reader
                        )
                    current is Transaction.State.WakingUpReader && isReady ->
                        Transaction.State.Preparing(
                            info.maybeRequestGratuity(current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                readerState.info,
                                readerState.stats
                            ),
                            reader
                        )
                    current is Transaction.State.WaitingReaderConnected && isReady ->
                        Transaction.State.Preparing(
                            info.maybeRequestGratuity(current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                readerState.info,
                                readerState.stats
                            ),
                            reader
                        )
                    current is Transaction.State.WaitingReaderTurnedOn && isReady ->
                        Transaction.State.Preparing(
                            info.maybeRequestGratuity(current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                readerState.info,
                                readerState.stats
                            ),
                            reader
                        )
                    current is Transaction.State.ReaderUpdating ->
                        throw AssertionError("Updating state should be possible only for mandatory update")
                    current is Transaction.State.UpdateFailed ->
                        throw AssertionError("Updating state should be possible only for mandatory update")
                    current is Transaction.State.ReaderRebooting ->
                        throw AssertionError("Updating state should be possible only for mandatory update")
                    else -> current
                }
            }
        }
    }

    /**
     * The first action must be Start, or a DirectPair, which is ignored; anything else throws. A
     * Start whose amount is 0 or less fails at once with InvalidArguments: amount 0 gives Failed,
     * while amount 1 gives LoadingPaymentInfo, whose entry makes mutate start observing the
     * payment configuration.
     */
    private fun reduce(
        current: Transaction.State.Initial,
        action: Transaction.Action,
    ): Transaction.State {
        return when (action) {
            is Transaction.Action.Start -> {
                if (action.info.amount() <= 0) {
                    return Transaction.State.Failed(
                        current.readerInfoOrNull(),
                        action.info,
                        TransactionFailureReason.InvalidArguments(translations),
                        current.readerOrNull()
                    )
                }
                return Transaction.State.LoadingPaymentInfo(action.info)
            }
            is Transaction.Action.DirectPair -> {
                /*
                    Direct pairing is ignored in the initial state
                */
                current
            }
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Shrinks an exclusion set by the tags of readers that pass TransactionImplOnlineFilter,
     * mapped through TransactionImplTagMapper. Example: excluded {A, B} and readers [A passing the
     * filter, C] give {B}, so callers then offer A and C but not B. Readers that fail the filter
     * keep their exclusion.
     */
    private fun removeOnlineReaders(onlineReaders: Set<String>, readers: List<AvailableReader>): Set<String> {
        return onlineReaders.minus(
            readers.asSequence()
                .filter(TransactionImplOnlineFilter)
                .map(TransactionImplTagMapper)
        )
    }

    /**
     * Turns the reader's card presence into an entry mode: inserted is Chip, swiped is Magstripe,
     * and a contactless read is Contactless. Unknown and NotPresented throw AssertionError, so
     * this must be called only when a card is presented. The when has no else, so every
     * CardPresenceState value has to appear in it.
     */
    private fun CardReaderStats.toCardEntryMode(): CardEntryMode {
        return when (cardPresenceState) {
            CardPresenceState.Unknown -> throw AssertionError()
            CardPresenceState.NotPresented -> throw AssertionError()
            CardPresenceState.CardInserted -> CardEntryMode.Chip
            CardPresenceState.CardSwiped -> CardEntryMode.Magstripe
            CardPresenceState.CtlsCardRead -> CardEntryMode.Contactless
        }
    }

    /**
     * Progress is read only from an InProgress update status; any other status throws, so a
     * Started update state has to carry an in-progress status.
     */
    private fun toUpdateProgress(stats: CardReaderStats): Double {
        return when (val status = stats.updateStatus) {
            is ReaderUpdateStatus.InProgress -> status.progress
            else -> throw AssertionError("Unsupported reader update status $status")
        }
    }

    /**
     * Runs the offline validator only for OFFLINE processing mode, always with
     * ReaderModel.DatecsV3 and true. For any other mode it returns null, which the caller treats
     * like a non-failed result before going on to payment-method validation.
     */
    private fun validateV3OfflineConfigs(info: TransactionInfo): OfflineTransactionValidationResult? {
        if (info.processingMode == ProcessingMode.OFFLINE) {
            return offlineTransactionValidator.validateOfflineTransaction(info, ReaderModel.DatecsV3, true)
        } else {
            return null
        }
    }

    /**
     * BluetoothDisabled waits for the connection to come back. When it does, or when a DirectPair
     * arrives, the flow restarts at LoadingPaymentInfo, and the DirectPair case keeps the pair URI
     * for LoadingReaders. Cancel fails with CanceledByUser and NotInitialized with AuthRequired.
     * Reader lists, reader selections, reader states and a missing configuration are ignored here,
     * and other actions throw.
     */
    @Suppress("CognitiveComplexMethod")
    private fun reduce(current: Transaction.State.BluetoothDisabled, action: Transaction.Action) = when (action) {
        Transaction.Action.ReaderConnectionAvailable -> {
            Transaction.State.LoadingPaymentInfo(
                info = current.info,
            )
        }

        Transaction.Action.BluetoothDisabled,
        is Transaction.Action.AvailableReaders, is Transaction.Action.SelectReader,
        is Transaction.Action.UpdateReaderState,
        Transaction.Action.NoPaymentConfig,
        -> current

        is Transaction.Action.DirectPair -> {
            Transaction.State.LoadingPaymentInfo(
                info = current.info,
                directPairUri = action.uri,
            )
        }

        is Transaction.Action.Cancel -> {
            Transaction.State.Failed(
                readerInfo = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.CanceledByUser(translations),
                reader = current.readerOrNull(),
            )
        }

        Transaction.Action.NotInitialized -> {
            Transaction.State.Failed(
                readerInfo = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.AuthRequired(translations),
                reader = current.readerOrNull(),
            )
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the payment configuration, which is observed while this state lasts.
     * PaymentConfigValue converts the purchase info into a TransactionInfo using the
     * configuration, runs offline validation and then payment-method validation, and moves to
     * LoadingReaders with any directPairUri only when both pass. A missing configuration fails
     * with AuthRequired.
     */
    private fun reduce(current: Transaction.State.LoadingPaymentInfo, action: Transaction.Action) = when (action) {
        is Transaction.Action.PaymentConfigValue -> {
            // Only the two purchase info types can be converted; any other info type throws
            // IllegalTransitionException, so the state must hold one of them at this point.
            val info = when (val domainPurchaseInfo = current.info) {
                is LegacyTxPurchaseInfo -> domainPurchaseInfo.toTransactionInfo(action.config)
                is PayPalOrderTxPurchaseInfo -> domainPurchaseInfo.toTransactionInfo(action.config)
                else -> throw IllegalTransitionException(current, action)
            }
            val offlineValidationResult = validateV3OfflineConfigs(info)
            // The offline failure is checked first and its reason wins. A null result (any mode
            // other than offline) or any non-Failed result falls through to the payment-method
            // check.
            if (offlineValidationResult is OfflineTransactionValidationResult.Failed) {
                Transaction.State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = info,
                    reason = offlineValidationResult.reason,
                    reader = current.readerOrNull(),
                )
            } else {
                // Validation uses the converted info and the configuration's configs list. The
                // Failed state built by either check carries the converted info, not the purchase
                // info held by current.
                when (
                    val result = paymentMethodValidator.validate(info, action.config.configs)) {
                    is PaymentMethodValidator.Result.Ok -> {
                        Transaction.State.LoadingReaders(
                            info = info,
                            excludedReaders = emptySet(),
                            directPairUri = current.directPairUri,
                        )
                    }
                    is PaymentMethodValidator.Result.Failed -> Transaction.State.Failed(
                        readerInfo = current.readerInfoOrNull(),
                        info = info,
                        reason = result.reason,
                        reader = current.readerOrNull(),
                    )
                }
            }
        }

        Transaction.Action.NoPaymentConfig -> {
            Transaction.State.Failed(
                readerInfo = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.AuthRequired(translations),
                reader = current.readerOrNull(),
            )
        }

        is Transaction.Action.ReaderConnectionAvailable -> current
        is Transaction.Action.BluetoothDisabled -> Transaction.State.BluetoothDisabled(
            readerInfo = current.readerInfoOrNull(),
            info = current.info,
        )

        is Transaction.Action.DirectPair -> current

        is Transaction.Action.UpdateReaderState -> current
        is Transaction.Action.Cancel -> {
            Transaction.State.Failed(
                readerInfo = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.CanceledByUser(translations),
                reader = current.readerOrNull(),
            )
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader list. Each AvailableReaders recomputes the exclusions and either offers
     * the remaining readers in SelectReader or, when none remain, goes to NoReaderAvailable with
     * the pair URI kept. Example: excluded {R1} and list [R1 failing the online filter, R2] give
     * SelectReader over [R2] with excluded {R1}.
     */
    private fun reduce(current: State.LoadingReaders, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.PaymentConfigValue,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
            is Transaction.Action.DirectPair, is Transaction.Action.SelectReader, is Transaction.Action.UpdateReaderState -> current
            is Transaction.Action.AvailableReaders -> {
                val combinedExcludedReaders = removeOnlineReaders(current.excludedReaders, action.readers)
                val readersForSelection = action.readers.filterNot {
                    combinedExcludedReaders.contains(it.tag)
                }
                if (readersForSelection.isEmpty()) {
                    State.NoReaderAvailable(current.info, combinedExcludedReaders, current.directPairUri)
                } else {
                    State.SelectReader(
                        info = current.info,
                        readers = readersForSelection,
                        excludedReaders = combinedExcludedReaders,
                    )
                }
            }

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * No reader could be offered. A DirectPair stores its URI, which also stops connection
     * observation while it is set. A new list offers any remaining readers; otherwise a smaller
     * exclusion set replaces the state, and an unchanged set keeps the current object.
     */
    private fun reduce(current: State.NoReaderAvailable, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.NoPaymentConfig, is Transaction.Action.ReaderConnectionAvailable, is Transaction.Action.SelectReader -> current
            is Transaction.Action.UpdateReaderState -> current
            is Transaction.Action.DirectPair -> State.NoReaderAvailable(current.info, current.excludedReaders, action.uri)
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
            is Transaction.Action.AvailableReaders -> {
                val combinedExcludedReaders = removeOnlineReaders(current.excludedReaders, action.readers)
                val readersForSelection = action.readers.filterNot {
                    combinedExcludedReaders.contains(it.tag)
                }
                if (readersForSelection.isNotEmpty()) {
                    State.SelectReader(
                        info = current.info,
                        readers = readersForSelection,
                        excludedReaders = combinedExcludedReaders,
                    )
                } else if (combinedExcludedReaders.size != current.excludedReaders.size) {
                    State.NoReaderAvailable(
                        info = current.info,
                        excludedReaders = combinedExcludedReaders
                    )
                } else {
                    current
                }
            }

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The user picks from the offered readers by tag. A known tag reserves that reader, with its
     * info and battery state stored under the tag; an unknown tag rebuilds SelectReader with the
     * same data. A new list is filtered by the exclusions the same way as in LoadingReaders.
     */
    private fun reduce(current: State.SelectReader, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.PaymentConfigValue,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
            is Transaction.Action.DirectPair, is Transaction.Action.UpdateReaderState -> current
            is Transaction.Action.SelectReader -> {
                val reader = current.readers.firstOrNull { it.tag == action.tag }
                if (reader != null) {
                    State.ReservingReader(
                        info = current.info,
                        readerInfo = SelectedReaderInfo(
                            action.tag,
                            reader.info,
                            reader.batteryState
                        ),
                        excludedReaders = current.excludedReaders,
                        reader = reader.reader,
                    )
                } else {
                    // Unknown tag: a fresh SelectReader with the same content is returned instead
                    // of throwing.
                    State.SelectReader(current.info, current.readers, current.excludedReaders)
                }
            }
            is Transaction.Action.AvailableReaders -> {
                val combinedExcludedReaders = removeOnlineReaders(current.excludedReaders, action.readers)
                val readersForSelection = action.readers.filterNot {
                    combinedExcludedReaders.contains(it.tag)
                }
                if (readersForSelection.isEmpty()) {
                    State.NoReaderAvailable(current.info, combinedExcludedReaders)
                } else {
                    State.SelectReader(
                        info = current.info,
                        readers = readersForSelection,
                        excludedReaders = combinedExcludedReaders,
                    )
                }
            }

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * A reader was chosen and the transaction waits for it to be ready. Connecting and Configuring
     * start a 20-second wait in WaitingReaderConnected, the latter flagged configuring. Sleeping
     * wakes the reader, ReadyForTransaction goes straight to Preparing, and an Invalid or
     * InTransaction reader sends the flow back to LoadingReaders with the current exclusions. A
     * new reader list is checked against the reserved tag by handleAvailableReadersAction.
     */
    private fun reduce(current: State.ReservingReader, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.PaymentConfigValue,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
            is Transaction.Action.DirectPair,
            is Transaction.Action.SelectReader -> current
            is Transaction.Action.AvailableReaders -> handleAvailableReadersAction(action, current, current.info, current.readerInfo, current.reader)
            is Transaction.Action.UpdateReaderState ->
                when (val readerState = action.state) {
                    is ReaderState.Connecting -> State.WaitingReaderConnected(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        excludedReaders = current.excludedReaders,
                        timeoutAt = clock.timeSinceBoot + reservingReaderTimeoutMillis,
                        reader = current.reader
                    )

                    is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, action.state as ReaderState.Updating)
                    is ReaderState.Configuring -> State.WaitingReaderConnected(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        excludedReaders = current.excludedReaders,
                        timeoutAt = clock.timeSinceBoot + reservingReaderTimeoutMillis,
                        reader = current.reader,
                        configuring = true
                    )

                    is ReaderState.Sleeping -> WakingUpReader(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        reader = current.reader
                    )

                    is TransactionReaderStates.ReadyForTransaction -> Preparing(
                        info = current.info.maybeRequestGratuity(current.readerInfo.model),
                        readerInfo = SelectedReaderInfo(
                            current.readerInfo.tag,
                            action.state.info,
                            action.state.stats
                        ),
                        reader = current.reader
                    )

                    is ReaderState.Invalid,
                    is ReaderState.InTransaction -> State.LoadingReaders(
                        info = current.info,
                        excludedReaders = current.excludedReaders
                    )

                    else -> current
                }

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for a connecting reader. A Disconnected update is acted on only when the reader is not
     * integrated and the deadline has passed; WaitingReaderTurnedOn then starts a new 20-second
     * wait. Example: with timeoutAt 25000, a disconnect at 24000 keeps waiting and one at 25000
     * moves on. Configuring keeps the existing deadline. The deadline is checked only when a
     * Disconnected update arrives.
     */
    private fun reduce(current: State.WaitingReaderConnected, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.AvailableReaders -> handleAvailableReadersAction(action, current, current.info, current.readerInfo, current.reader)
            is Transaction.Action.UpdateReaderState ->
                when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        if (!current.readerInfo.capabilities.isIntegratedReader && clock.timeSinceBoot >= current.timeoutAt) {
                            State.WaitingReaderTurnedOn(
                                info = current.info,
                                readerInfo = current.readerInfo,
                                excludedReaders = current.excludedReaders,
                                timeoutAt = clock.timeSinceBoot + reservingReaderTimeoutMillis,
                                reader = current.reader
                            )
                        } else {
                            current
                        }
                    }

                    is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, action.state as ReaderState.Updating)

                    is ReaderState.Configuring -> State.WaitingReaderConnected(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        excludedReaders = current.excludedReaders,
                        timeoutAt = current.timeoutAt,
                        reader = current.reader,
                        configuring = true
                    )

                    is ReaderState.Sleeping -> WakingUpReader(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        reader = current.reader
                    )

                    is TransactionReaderStates.ReadyForTransaction -> Preparing(
                        info = current.info.maybeRequestGratuity(current.readerInfo.model),
                        readerInfo = SelectedReaderInfo(
                            current.readerInfo.tag,
                            action.state.info,
                            action.state.stats
                        ),
                        reader = current.reader
                    )

                    is ReaderState.Invalid,
                    is ReaderState.InTransaction -> State.LoadingReaders(
                        info = current.info,
                        excludedReaders = current.excludedReaders
                    )

                    else -> current
                }

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for the user to turn the reader on. Once past the deadline, a Disconnected update
     * gives up on this reader: LoadingReaders starts with its tag added to the exclusions, so {}
     * and tag R1 give {R1}, and R1 is not offered again unless it passes the online filter.
     * Configuring has no branch here and falls to else, keeping the state.
     */
    private fun reduce(current: State.WaitingReaderTurnedOn, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.AvailableReaders -> handleAvailableReadersAction(action, current, current.info, current.readerInfo, current.reader)
            is Transaction.Action.UpdateReaderState ->
                when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        if (clock.timeSinceBoot >= current.timeoutAt) {
                            State.LoadingReaders(
                                info = current.info,
                                excludedReaders = current.excludedReaders + current.readerInfo.tag
                            )
                        } else {
                            current
                        }
                    }

                    is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, action.state as ReaderState.Updating)

                    is ReaderState.Sleeping -> WakingUpReader(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        reader = current.reader
                    )

                    is TransactionReaderStates.ReadyForTransaction -> Preparing(
                        info = current.info.maybeRequestGratuity(current.readerInfo.model),
                        readerInfo = SelectedReaderInfo(
                            current.readerInfo.tag,
                            action.state.info,
                            action.state.stats
                        ),
                        reader = current.reader
                    )

                    is ReaderState.Invalid,
                    is ReaderState.InTransaction -> State.LoadingReaders(
                        info = current.info,
                        excludedReaders = current.excludedReaders
                    )

                    else -> current
                }

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The reader runs a mandatory update, and every Updating state goes through onUpdatingReader,
     * which refreshes progress or moves to UpdateFailed or ReaderRebooting. A Disconnected reader
     * is reserved again with no exclusions, an InTransaction reader throws, and Cancel or
     * NotInitialized still fail the transaction.
     */
    private fun reduce(current: State.ReaderUpdating, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.AvailableReaders -> current // Reader is updating and we have to ignore  it until it is done
            is Transaction.Action.UpdateReaderState ->
                when (val readerState = action.state) {
                    is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, action.state as ReaderState.Updating)

                    is ReaderState.Sleeping -> WakingUpReader(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        reader = current.reader
                    )

                    is ReaderState.InTransaction -> throw IllegalTransitionException(current, action)

                    is ReaderState.Disconnected -> State.ReservingReader(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        excludedReaders = emptySet(),
                        reader = current.reader
                    )

                    else -> current
                }

            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.BluetoothDisabled,
            is Transaction.Action.DirectPair -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The reader was asleep and WakeUp has been sent. It is followed like ReservingReader: a ready
     * reader moves on to Preparing, a disconnect reserves it again, and an invalid or busy reader
     * sends the flow back to LoadingReaders.
     */
    private fun reduce(current: State.WakingUpReader, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.PaymentConfigValue,
            is Transaction.Action.NoPaymentConfig,
            is Transaction.Action.AvailableReaders,
            is Transaction.Action.DirectPair,
            is Transaction.Action.SelectReader -> current
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
            is Transaction.Action.UpdateReaderState -> onReaderStateAfterWait(current, current.info, current.readerInfo, current.reader, action.state)
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * A mandatory update failed. The reader may still come back ready, reboot or update again.
     */
    private fun reduce(current: State.UpdateFailed, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.UpdateReaderState -> onReaderStateAfterWait(current, current.info, current.readerInfo, current.reader, action.state)
            is Transaction.Action.RebootTimeout -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.AvailableReaders,
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.BluetoothDisabled,
            is Transaction.Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The reader restarts after its update; the disconnect this brings reserves it again.
     */
    private fun reduce(current: State.ReaderRebooting, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.UpdateReaderState -> onReaderStateAfterWait(current, current.info, current.readerInfo, current.reader, action.state)
            is Transaction.Action.RebootTimeout -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is Transaction.Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, CanceledByUser(translations), current.readerOrNull())
            is Transaction.Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, AuthRequired(translations), current.readerOrNull())
            is Transaction.Action.AvailableReaders,
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.BluetoothDisabled,
            is Transaction.Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Shared by WakingUpReader, UpdateFailed and ReaderRebooting. Update states go through
     * onUpdatingReader, a ready reader moves to Preparing with the gratuity decision, a disconnect
     * reserves the same reader again, and an invalid or busy reader restarts reader loading with
     * no exclusions. Any other reader state keeps current.
     */
    private fun onReaderStateAfterWait(
        current: Transaction.State,
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        reader: Reader,
        readerState: ReaderState,
    ): Transaction.State = when (readerState) {
        is ReaderState.Updating -> onUpdatingReader(current, info, readerInfo, reader, readerState)
        is TransactionReaderStates.ReadyForTransaction -> Preparing(
            info.maybeRequestGratuity(readerInfo.model),
            SelectedReaderInfo(readerInfo.tag, readerState.info, readerState.stats),
            reader
        )
        is ReaderState.Disconnected -> State.ReservingReader(info, readerInfo, emptySet(), reader)
        is ReaderState.Invalid,
        is ReaderState.InTransaction -> State.LoadingReaders(info, emptySet())
        else -> current
    }

    /**
     * Start has been sent to the reader. Its transaction states decide the next step; a reader
     * that sleeps or goes away before the card step is reserved or woken again.
     */
    private fun reduce(current: State.Preparing, action: Transaction.Action): State =
        when (action) {
            is AvailableReaders,
            is NotInitialized,
            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            is UpdateReaderState -> when (val readerState = action.state) {
                is ReaderState.Disconnected,
                is ReaderState.FallingInSleep,
                -> ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping -> WakingUpReader(current.info, current.readerInfo, current.reader)

                is TransactionReaderStates -> onTransactionReaderStatesWhilePreparing(current, readerState)

                else -> current
            }

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is SelectAccessibilityMode -> PreparingAccessibilityConfiguration(
                current.info,
                current.readerInfo,
                action.mode,
                current.reader
            )

            else -> throw IllegalTransitionException(current, action)
        }

    // The reduce functions compute the next Transaction state for the current state and an incoming action.
    private fun reduce(current: State.WaitingForGratuity, action: Transaction.Action): State =
        when (action) {
            is AvailableReaders,
            is NotInitialized,
            -> current

            is SelectGratuity -> {
                // Looks up the first gratuity config for the reader's model; null entries never
                // match.
                val gratuityConfig = current.info.paymentConfiguration.gratuityConfigs
                    .find { it?.readerModel == current.readerInfo.model }

                // With a config, the chosen mode becomes its apiStyle in a rebuilt
                // PaymentConfiguration stored in the transaction info; without one, the selection
                // goes ahead with the info unchanged. Both paths keep mode = current.mode and pass
                // the gratuity and preset flag on to SelectingGratuity, whose entry makes mutate
                // validate the value and send it.
                gratuityConfig?.let {
                    // Only apiStyle, the style of this transaction, changes. Every other field of
                    // the matched config is carried over unchanged.
                    val copy = gratuityConfig.copy(apiStyle = action.mode)

                    // Replace the gratuity config of the current reader model with the one carrying the selected mode
                    val paymentConfigurationMutated = PaymentConfiguration(
                        current.info.paymentConfiguration.currency,
                        current.info.paymentConfiguration.configs,
                        current.info.paymentConfiguration.accountTypeSelectionEnabled,
                        current.info.paymentConfiguration.installmentConfig,
                        current.info.paymentConfiguration.gratuityConfigs
                            .map {
                                // Every entry with the reader's model is replaced by the same
                                // copy, so duplicates of that model all get the new apiStyle,
                                // while entries for other models and nulls stay. Example: [X, Y]
                                // for model X becomes [X with the new style, Y].
                                if (it?.readerModel == current.readerInfo.model) copy else it
                            },
                        current.info.paymentConfiguration.offlineConfigs
                    )

                    State.SelectingGratuity(
                        info = current.info.mutate(
                            configuration = paymentConfigurationMutated
                        ),
                        readerInfo = current.readerInfo,
                        mode = current.mode,
                        gratuity = action.gratuity,
                        isFromPreset = action.isFromPreset,
                        reader = current.reader
                    )
                } ?: State.SelectingGratuity(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    mode = current.mode,
                    gratuity = action.gratuity,
                    isFromPreset = action.isFromPreset,
                    reader = current.reader
                )
            }

            is UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected,
                is ReaderState.FallingInSleep,
                -> ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping -> WakingUpReader(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    reader = current.reader
                )

                is GratuityValueInvalid -> WrongGratuityValue(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    mode = current.mode,
                    error = action.state.error,
                    reader = current.reader
                )

                is TippingAmountError -> WrongGratuityValue(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    mode = current.mode,
                    error = action.state.error,
                    reader = current.reader
                )

                is GratuityManager.State.WaitingForGratuity -> {
                    // When a tipping event is present it is reported with the current info and
                    // reader info. The state is kept either way, so this branch only reports.
                    action.state.tippingEvent?.let {
                        reporter.report(
                            TippingInProgressEvent(
                                tippingEvent = it,
                                purchaseInfo = current.info,
                                readerInfo = current.readerInfo
                            )
                        )
                        current
                    } ?: current
                }

                is GratuityManager.State.GratuityProvided -> {
                    // Completion of tipping is reported with the reader's status when an event is
                    // attached. The transaction stays in WaitingForGratuity and moves on when the
                    // reader later reports an instalment selection or a final amount.
                    action.state.tippingCompletedEvent?.let {
                        reporter.report(
                            TippingCompletedTrackEvent(
                                action.state.status,
                                it,
                                current.info,
                                current.readerInfo
                            )
                        )
                    }
                    current
                }

                is Declined -> Failed(current.readerInfoOrNull(), current.info, action.state.reason, current.readerOrNull())

                is SelectingInstallment -> SelectInstallment(
                    info = action.state.transaction,
                    readerInfo = current.readerInfo,
                    options = action.state.options,
                    reader = current.reader
                )

                is HasFinalAmount -> Initializing(action.state.transaction, current.readerInfo, current.reader)

                else -> current
            }

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is SelectAccessibilityMode -> PreparingAccessibilityConfiguration(
                current.info,
                current.readerInfo,
                action.mode,
                current.reader
            )

            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * A gratuity has been sent to the reader, and a further SelectGratuity is ignored until the
     * reader answers. An invalid value or a tipping error goes to WrongGratuityValue, and an
     * instalment request or a final amount moves the transaction on with the reader's transaction
     * info.
     */
    private fun reduce(current: State.SelectingGratuity, action: Transaction.Action): State =
        when (action) {
            is AvailableReaders,
            is NotInitialized,
            is SelectGratuity,
            -> current

            is UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected,
                is ReaderState.FallingInSleep,
                -> ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping -> WakingUpReader(current.info, current.readerInfo, current.reader)

                is GratuityValueInvalid -> WrongGratuityValue(
                    current.info,
                    current.readerInfo,
                    current.mode,
                    action.state.error,
                    current.reader
                )

                is TippingAmountError -> WrongGratuityValue(
                    current.info,
                    current.readerInfo,
                    current.mode,
                    action.state.error,
                    current.reader
                )

                is Declined -> Failed(current.readerInfoOrNull(), current.info, action.state.reason, current.readerOrNull())

                is SelectingInstallment -> SelectInstallment(action.state.transaction, current.readerInfo, action.state.options, current.reader)

                is HasFinalAmount -> Initializing(action.state.transaction, current.readerInfo, current.reader)

                else -> current
            }

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * In GratuityNotSupported the only way forward is CancelGratuity, which moves to
     * CancelingGratuity, whose entry sends SetGratuityValue with the current info. The reader's
     * disconnect, sleep and Declined states are handled as in the other gratuity states.
     */
    private fun reduce(current: State.GratuityNotSupported, action: Transaction.Action): State =
        when (action) {
            is CancelGratuity -> CancelingGratuity(current.info, current.readerInfo, current.reader)
            is AvailableReaders, is NotInitialized -> current
            is UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected,
                is ReaderState.FallingInSleep,
                -> ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping -> WakingUpReader(current.info, current.readerInfo, current.reader)

                is Declined -> Failed(current.readerInfoOrNull(), current.info, action.state.reason, current.readerOrNull())

                else -> current
            }

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for the reader to take the value sent on entry. HasGratuityValue from the gratuity
     * manager moves to Initializing with the reader's transaction, and repeated CancelGratuity
     * actions are ignored.
     */
    private fun reduce(current: State.CancelingGratuity, action: Transaction.Action): State =
        when (action) {
            is CancelGratuity,
            is NotInitialized,
            is AvailableReaders,
            -> current

            is UpdateReaderState -> when (action.state) {
                is HasGratuityValue -> Initializing(action.state.transaction, current.readerInfo, current.reader)

                is ReaderState.FallingInSleep,
                is ReaderState.Disconnected,
                -> ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping -> WakingUpReader(current.info, current.readerInfo, current.reader)

                is Declined -> Failed(current.readerInfoOrNull(), current.info, action.state.reason, current.readerOrNull())

                else -> current
            }

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * After a rejected gratuity the user may pick again. SelectGratuity goes straight to
     * SelectingGratuity with the info as it is, without the apiStyle rewrite done in
     * WaitingForGratuity. If the reader asks for a gratuity again, WaitingForGratuity is rebuilt
     * with the reader's new request values.
     */
    private fun reduce(current: State.WrongGratuityValue, action: Transaction.Action): State =
        when (action) {
            is AvailableReaders, is NotInitialized -> current
            is SelectGratuity -> State.SelectingGratuity(
                info = current.info,
                readerInfo = current.readerInfo,
                mode = current.mode,
                gratuity = action.gratuity,
                isFromPreset = action.isFromPreset,
                reader = current.reader
            )

            is UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected,
                is ReaderState.FallingInSleep,
                -> ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping -> WakingUpReader(current.info, current.readerInfo, current.reader)

                is RequestingGratuity -> Transaction.State.WaitingForGratuity(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    mode = action.state.requestType,
                    maxPercentage = action.state.maxPercentage,
                    allowCents = action.state.allowCents,
                    reader = current.reader,
                    availableAccessibilityModes = current.reader.availableAccessibilityModes
                )

                is Declined -> Failed(current.readerInfoOrNull(), current.info, action.state.reason, current.readerOrNull())

                else -> current
            }

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The reader offers instalment options. The user's choice goes to SelectingInstallment; the
     * reader's final amount moves on to Initializing.
     */
    private fun reduce(current: State.SelectInstallment, action: Transaction.Action): State =
        when (action) {
            is AvailableReaders, is NotInitialized -> current
            is Transaction.Action.SelectInstallment -> State.SelectingInstallment(
                current.info,
                current.readerInfo,
                action.option,
                current.reader
            )

            is UpdateReaderState -> onReaderStateWhileInstallment(current, current.info, current.readerInfo, current.reader, action.state)

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The chosen option has been sent; a repeated selection is ignored until the reader answers.
     */
    private fun reduce(current: State.SelectingInstallment, action: Transaction.Action): State =
        when (action) {
            is AvailableReaders, is NotInitialized, is Transaction.Action.SelectInstallment -> current

            is UpdateReaderState -> onReaderStateWhileInstallment(current, current.info, current.readerInfo, current.reader, action.state)

            is Cancel -> Canceling(current.info, current.readerInfo, current.reader)

            is ReaderConnectionAvailable,
            is BluetoothDisabled,
            is DirectPair,
            -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Shared by both instalment states. A disconnect or falling asleep reserves the reader again,
     * sleep wakes it, Declined fails with the reader's reason, and HasFinalAmount starts
     * Initializing with the reader's transaction info.
     */
    private fun onReaderStateWhileInstallment(
        current: State,
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        reader: Reader,
        readerState: ReaderState,
    ): State = when (readerState) {
        is ReaderState.Disconnected,
        is ReaderState.FallingInSleep,
        -> ReservingReader(info, readerInfo, emptySet(), reader)

        is ReaderState.Sleeping -> WakingUpReader(info, readerInfo, reader)

        is Declined -> Failed(current.readerInfoOrNull(), info, readerState.reason, current.readerOrNull())

        is HasFinalAmount -> Initializing(readerState.transaction, readerInfo, reader)

        else -> current
    }

    /**
     * The final amount is set and the reader prepares card entry. Its Preparing state decides the
     * screen: a card already presented gives CardPresented with the entry mode from the stats, and
     * otherwise PresentCard with the reader's accessibility modes. A disconnect or falling asleep
     * reserves the reader again, and sleep wakes it.
     */
    private fun reduce(current: Transaction.State.Initializing, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.NotInitialized -> current
            is Transaction.Action.AvailableReaders -> current
            is Transaction.Action.ReaderConnectionAvailable -> current
            is Transaction.Action.BluetoothDisabled -> current
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.UpdateReaderState -> {
                return when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.FallingInSleep -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.Sleeping -> {
                        Transaction.State.WakingUpReader(current.info, current.readerInfo, current.reader)
                    }
                    is TransactionReaderStates.Declined -> Transaction.State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        readerState.reason,
                        current.readerOrNull()
                    )
                    is TransactionReaderStates.Preparing -> {
                        if (readerState.stats.cardPresenceState.isCardPresented) {
                            Transaction.State.CardPresented(
                                current.info,
                                current.readerInfo,
                                readerState.stats.toCardEntryMode(),
                                current.reader
                            )
                        } else {
                            Transaction.State.PresentCard(
                                current.info,
                                current.readerInfo,
                                current.reader.availableAccessibilityModes,
                                current.reader
                            )
                        }
                    }
                    else -> current
                }
            }
            is Transaction.Action.Cancel -> Transaction.State.Canceling(
                current.info,
                current.readerInfo,
                current.reader
            )
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Waits for a card. A Preparing update with a card moves to CardPresented, and one carrying a
     * different transaction object replaces the held info while staying in PresentCard. A PIN
     * request goes to PinEntrance, treated here as Contactless without PIN bypass. The user may
     * also open accessibility options or cancel.
     */
    private fun reduce(current: Transaction.State.PresentCard, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.AvailableReaders -> current
            is Transaction.Action.NotInitialized -> current
            is Transaction.Action.ReaderConnectionAvailable -> current
            is Transaction.Action.BluetoothDisabled -> current
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.UpdateReaderState -> {
                when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.FallingInSleep -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.Sleeping -> {
                        Transaction.State.WakingUpReader(
                            current.info,
                            current.readerInfo,
                            current.reader
                        )
                    }
                    is TransactionReaderStates.Declined -> Transaction.State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        readerState.reason,
                        current.readerOrNull()
                    )
                    is TransactionReaderStates.Preparing -> {
                        if (readerState.stats.cardPresenceState.isCardPresented) {
                            Transaction.State.CardPresented(
                                current.info,
                                current.readerInfo,
                                readerState.stats.toCardEntryMode(),
                                current.reader
                            )
                        } else if (readerState.transaction !== current.info) {
                            // The check is by identity (!==), so any new info object from the
                            // reader replaces the stored one even when equal in content, while the
                            // same object keeps current. The accessibility modes are carried over
                            // from the state, not recomputed.
                            Transaction.State.PresentCard(
                                readerState.transaction,
                                current.readerInfo,
                                current.availableAccessibilityModes,
                                current.reader
                            )
                        } else {
                            current
                        }
                    }
                    is TransactionReaderStates.PinEntrance -> Transaction.State.PinEntrance(
                        current.info,
                        current.readerInfo,
                        CardEntryMode.Contactless,
                        false,
                        readerState.digits,
                        current.reader
                    )
                    else -> current
                }
            }
            is Transaction.Action.SelectAccessibilityMode -> Transaction.State.PreparingAccessibilityConfiguration(
                current.info,
                current.readerInfo,
                action.mode,
                current.reader
            )
            is Transaction.Action.Cancel -> Transaction.State.Canceling(
                current.info,
                current.readerInfo,
                current.reader
            )
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Accessibility options were requested from the reader, and a Cancel or another
     * SelectAccessibilityMode is ignored while the request is open. The reader's
     * SelectingAccessibilityMode opens the configuration screen, while a card, a new transaction
     * object or a gratuity request can still arrive and move the flow on.
     */
    private fun reduce(current: Transaction.State.PreparingAccessibilityConfiguration, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.ReaderConnectionAvailable -> current
            is Transaction.Action.BluetoothDisabled -> current
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.UpdateReaderState -> when (val readerState = action.state) {
                is ReaderState.Disconnected -> {
                    Transaction.State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )
                }
                is ReaderState.FallingInSleep -> {
                    Transaction.State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )
                }
                is ReaderState.Sleeping -> {
                    Transaction.State.WakingUpReader(current.info, current.readerInfo, current.reader)
                }
                is TransactionReaderStates.SelectingAccessibilityMode -> {
                    // Stores the mode and configs that the reader reports for the user to choose
                    // from.
                    Transaction.State.AccessibilityConfiguration(
                        current.info,
                        current.readerInfo,
                        readerState.mode,
                        readerState.configs,
                        current.reader
                    )
                }
                is TransactionReaderStates.Preparing -> {
                    if (readerState.stats.cardPresenceState.isCardPresented) {
                        Transaction.State.CardPresented(
                            current.info,
                            current.readerInfo,
                            readerState.stats.toCardEntryMode(),
                            current.reader
                        )
                    } else if (readerState.transaction !== current.info) {
                        Transaction.State.PresentCard(
                            readerState.transaction,
                            current.readerInfo,
                            current.reader.availableAccessibilityModes,
                            current.reader
                        )
                    } else {
                        current
                    }
                }
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    readerState.reason,
                    current.readerOrNull()
                )
                is TransactionReaderStates.RequestingGratuity -> {
                    // A gratuity request during this step stores the requested mode with
                    // HighContrastWhiteOnBlue in the transaction info before the wait for the tip
                    // begins.
                    Transaction.State.WaitingForGratuity(
                        current.info.mutate(current.accessibilityMode, HighContrastModeType.HighContrastWhiteOnBlue),
                        current.readerInfo,
                        readerState.requestType,
                        readerState.maxPercentage,
                        readerState.allowCents,
                        current.reader,
                        current.reader.availableAccessibilityModes
                    )
                }
                else -> current
            }
            is Transaction.Action.SelectAccessibilityMode -> current
            is Transaction.Action.Cancel -> current
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * The user sees the options for the chosen mode. ConfigureAccessibilityMode sends the picked
     * configuration, CancelAccessibilityConfiguration drops the setup, and Cancel ends the whole
     * transaction. Reader states other than a disconnect, sleep and Declined are ignored.
     */
    private fun reduce(
        current: Transaction.State.AccessibilityConfiguration,
        action: Transaction.Action
    ): Transaction.State {
        return when (action) {
            is Transaction.Action.ReaderConnectionAvailable -> current
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.BluetoothDisabled -> current
            is Transaction.Action.UpdateReaderState -> {
                when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.FallingInSleep -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.Sleeping -> {
                        Transaction.State.WakingUpReader(current.info, current.readerInfo, current.reader)
                    }
                    is TransactionReaderStates.Declined -> Transaction.State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        readerState.reason,
                        current.readerOrNull()
                    )
                    else -> current
                }
            }
            is Transaction.Action.SelectAccessibilityMode -> current
            is Transaction.Action.ConfigureAccessibilityMode -> Transaction.State.ConfiguringAccessibilityMode(
                current.info,
                current.readerInfo,
                current.accessibilityMode,
                action.configuration,
                current.reader
            )
            is Transaction.Action.CancelAccessibilityConfiguration -> Transaction.State.CancelingAccessibilityMode(
                current.info,
                current.readerInfo,
                current.reader
            )
            is Transaction.Action.Cancel -> Transaction.State.Canceling(
                current.info,
                current.readerInfo,
                current.reader
            )
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Waits for the reader to restart the transaction with the chosen settings. TransactionStarted
     * writes the mode and its high-contrast style into the info and returns to Preparing, whose
     * entry from this state sends no new Start.
     */
    private fun reduce(state: Transaction.State.ConfiguringAccessibilityMode, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.NotInitialized -> state
            is Transaction.Action.AvailableReaders -> state
            is Transaction.Action.ReaderConnectionAvailable -> state
            is Transaction.Action.BluetoothDisabled -> state
            is Transaction.Action.DirectPair -> state
            is Transaction.Action.UpdateReaderState -> {
                when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        Transaction.State.ReservingReader(
                            state.info,
                            state.readerInfo,
                            emptySet(),
                            state.reader
                        )
                    }
                    is ReaderState.FallingInSleep -> {
                        Transaction.State.ReservingReader(
                            state.info,
                            state.readerInfo,
                            emptySet(),
                            state.reader
                        )
                    }
                    is ReaderState.Sleeping -> {
                        Transaction.State.WakingUpReader(
                            state.info,
                            state.readerInfo,
                            state.reader
                        )
                    }
                    is TransactionReaderStates.TransactionStarted -> {
                        // Speech is stored with HighContrastWhiteOnBlue, while HighContrast uses
                        // the configuration the user chose. The when has no else, so it names
                        // every AccessibilityModeType value.
                        val accessibilityConfig = when (state.accessibilityMode) {
                            AccessibilityModeType.Speech -> state.info.mutate(
                                state.accessibilityMode,
                                HighContrastModeType.HighContrastWhiteOnBlue
                            )
                            // The cast throws ClassCastException unless the configuration chosen
                            // for HighContrast is a HighContrastModeType.
                            AccessibilityModeType.HighContrast -> state.info.mutate(
                                state.accessibilityMode,
                                state.accessibilityConfiguration as HighContrastModeType
                            )
                        }
                        // The gratuity decision is made again on the updated info, so a
                        // NotRequested gratuity can still become Requested here.
                        Transaction.State.Preparing(
                            accessibilityConfig.maybeRequestGratuity(state.readerInfo.model),
                            state.readerInfo,
                            state.reader
                        )
                    }
                    is TransactionReaderStates.Declined -> Transaction.State.Failed(
                        state.readerInfoOrNull(),
                        state.info,
                        readerState.reason,
                        state.readerOrNull()
                    )

                    else -> state
                }
            }
            is Transaction.Action.Cancel -> Transaction.State.Canceling(
                state.info,
                state.readerInfo,
                state.reader
            )
            else -> throw IllegalTransitionException(state, action)
        }
    }

    /**
     * The accessibility setup was dropped. TransactionStarted returns to Preparing with the info
     * unchanged apart from the gratuity decision; until then, losing the reader or sleep is
     * handled as in the other preparation states.
     */
    private fun reduce(current: Transaction.State.CancelingAccessibilityMode, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.ReaderConnectionAvailable -> current
            is Transaction.Action.NotInitialized -> current
            is Transaction.Action.AvailableReaders -> current
            is Transaction.Action.BluetoothDisabled -> current
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.UpdateReaderState -> {
                when (action.state) {
                    is ReaderState.Disconnected -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.FallingInSleep -> {
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.Sleeping -> {
                        Transaction.State.WakingUpReader(
                            current.info,
                            current.readerInfo,
                            current.reader
                        )
                    }
                    is TransactionReaderStates.TransactionStarted -> Transaction.State.Preparing(
                        current.info.maybeRequestGratuity(current.readerInfo.model),
                        current.readerInfo,
                        current.reader
                    )
                    else -> current
                }
            }
            is Transaction.Action.Cancel -> Transaction.State.Canceling(
                current.info,
                current.readerInfo,
                current.reader
            )
            else -> throw IllegalTransitionException(current, action)
        }
    }

    // Each reduce overload computes the next state for an action and throws
    // IllegalTransitionException when the transition is not allowed.
    private fun reduce(current: Transaction.State.CardPresented, action: Transaction.Action): Transaction.State {
        // A card is on the reader. Preparing updates track removal, a change of entry mode or a
        // new transaction object. PinEntrance allows skipping the PIN only when the reader
        // supports bypass and the card is Chip, so a contactless card never can. Authorizing and
        // Validating both go to Authorizing, and an app list offers payment apps. Falling asleep
        // reserves the reader again, but Disconnected restarts at LoadingReaders.
        return when (action) {
            is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
                is TransactionReaderStates.Preparing -> when {
                    // Card removed before authorisation: back to PresentCard, with the modes
                    // recomputed from the reader.
                    !state.stats.cardPresenceState.isCardPresented -> Transaction.State.PresentCard(
                        current.info,
                        current.readerInfo,
                        current.reader.availableAccessibilityModes,
                        current.reader,
                    )

                    // The entry mode is compared before the transaction object, so when both
                    // change, only the mode is updated on this pass and the info keeps the old
                    // object.
                    state.stats.toCardEntryMode() != current.cardEntryMode -> Transaction.State.CardPresented(
                        current.info,
                        current.readerInfo,
                        state.stats.toCardEntryMode(),
                        current.reader,
                    )

                    state.transaction !== current.info -> Transaction.State.CardPresented(
                        state.transaction,
                        current.readerInfo,
                        current.cardEntryMode,
                        current.reader,
                    )

                    else -> current
                }

                is TransactionReaderStates.PinEntrance -> Transaction.State.PinEntrance(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    state.configuration.pinByPassSupport == PinByPassSupported.Supported && current.cardEntryMode == CardEntryMode.Chip,
                    state.digits,
                    current.reader,
                )

                is TransactionReaderStates.Authorizing -> Transaction.State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.Validating -> Transaction.State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull(),
                )

                is TransactionsInitializer.State.SelectExtApp -> Transaction.State.PaymentAppList(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    state.apps,
                    current.reader,
                )

                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    current.info,
                    current.readerInfo,
                    emptySet(),
                    current.reader,
                )

                is ReaderState.Disconnected -> Transaction.State.LoadingReaders(current.info, emptySet())

                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader,
                )

                else -> current
            }

            is Transaction.Action.Cancel -> Transaction.State.Canceling(
                current.info,
                current.readerInfo,
                current.reader,
            )

            is Transaction.Action.AvailableReaders -> current

            is Transaction.Action.BluetoothDisabled -> current

            is Transaction.Action.ReaderConnectionAvailable -> current

            is Transaction.Action.DirectPair -> current

            is Transaction.Action.NotInitialized -> current

            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * The reader listed payment apps on the card, and a new list replaces the current one.
     * SelectPaymentsApp picks by index into the held apps, so the index must lie within that list
     * or the lookup throws.
     */
    private fun reduce(current: Transaction.State.PaymentAppList, action: Transaction.Action): Transaction.State = when (action) {
        is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
            is TransactionsInitializer.State.SelectExtApp -> Transaction.State.PaymentAppList(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                state.apps,
                current.reader,
            )

            is TransactionReaderStates.Authorizing -> Transaction.State.Authorizing(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                current.reader,
            )

            is TransactionReaderStates.Validating -> Transaction.State.Authorizing(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                current.reader,
            )

            is TransactionReaderStates.Declined -> Transaction.State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull(),
            )

            is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                current.info,
                current.readerInfo,
                emptySet(),
                current.reader,
            )

            is ReaderState.Disconnected -> Transaction.State.LoadingReaders(current.info, emptySet())

            is ReaderState.Sleeping -> Transaction.State.WakingUpReader(current.info, current.readerInfo, current.reader)

            else -> current
        }

        is Transaction.Action.AvailableReaders -> current

        is Transaction.Action.BluetoothDisabled -> current

        is Transaction.Action.Cancel -> Transaction.State.Canceling(current.info, current.readerInfo, current.reader)

        is Transaction.Action.ReaderConnectionAvailable -> current

        is Transaction.Action.DirectPair -> current

        is Transaction.Action.NotInitialized -> current

        is Transaction.Action.SelectPaymentsApp -> Transaction.State.SelectingPaymentApp(
            current.info,
            current.readerInfo,
            current.cardEntryMode,
            current.apps[action.appIndex],
            current.reader,
        )

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The chosen app was sent to the reader. Initialized returns to CardPresented with the same
     * entry mode, while the authorisation states move on directly.
     */
    private fun reduce(current: Transaction.State.SelectingPaymentApp, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
                is TransactionsInitializer.State.Initialized -> Transaction.State.CardPresented(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.Authorizing -> Transaction.State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.Validating -> Transaction.State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull(),
                )

                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    current.info,
                    current.readerInfo,
                    emptySet(),
                    current.reader,
                )

                is ReaderState.Disconnected -> Transaction.State.LoadingReaders(current.info, emptySet())

                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(current.info, current.readerInfo, current.reader)

                else -> current
            }

            is Transaction.Action.AvailableReaders -> current

            is Transaction.Action.BluetoothDisabled -> current

            is Transaction.Action.Cancel -> Transaction.State.Canceling(current.info, current.readerInfo, current.reader)

            is Transaction.Action.ReaderConnectionAvailable -> current

            is Transaction.Action.DirectPair -> current

            is Transaction.Action.NotInitialized -> current

            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * The cardholder is entering a PIN. Digit updates rebuild PinEntrance with the same bypass
     * flag, a wrong PIN shows WrongPinEntered with the reader's last-attempt value, and Preparing,
     * Authorizing or Validating move to Authorizing with the reader's transaction. From here on,
     * losing the reader fails the transaction with ReaderDisconnected instead of reserving the
     * reader again.
     */
    private fun reduce(current: Transaction.State.PinEntrance, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
                is TransactionReaderStates.Preparing -> Transaction.State.Authorizing(
                    state.transaction,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.PinEntrance -> Transaction.State.PinEntrance(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.canSkipPin,
                    state.digits,
                    current.reader,
                )

                is TransactionReaderStates.WrongPin -> Transaction.State.WrongPinEntered(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    state.lastAttempt,
                    current.canSkipPin,
                    current.reader,
                )

                is TransactionReaderStates.Authorizing -> Transaction.State.Authorizing(
                    state.transaction,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.Validating -> Transaction.State.Authorizing(
                    state.transaction,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader,
                )

                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull(),
                )

                is ReaderState.FallingInSleep -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                is ReaderState.Disconnected -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                is ReaderState.Sleeping -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                else -> current
            }

            is Transaction.Action.Cancel -> Transaction.State.Canceling(current.info, current.readerInfo, current.reader)

            is Transaction.Action.ReaderConnectionAvailable -> current

            is Transaction.Action.BluetoothDisabled -> current

            is Transaction.Action.DirectPair -> current

            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * After a wrong PIN, only a new PinEntrance from the reader, Declined, loss of the reader or
     * Cancel changes the state. The entry mode and bypass flag are kept for the retry.
     */
    private fun reduce(current: Transaction.State.WrongPinEntered, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
                is TransactionReaderStates.PinEntrance -> Transaction.State.PinEntrance(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.canSkipPin,
                    state.digits,
                    current.reader,
                )

                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull(),
                )

                is ReaderState.FallingInSleep -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                is ReaderState.Disconnected -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                is ReaderState.Sleeping -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                else -> current
            }

            is Transaction.Action.Cancel -> Transaction.State.Canceling(current.info, current.readerInfo, current.reader)

            is Transaction.Action.ReaderConnectionAvailable -> current

            is Transaction.Action.BluetoothDisabled -> current

            is Transaction.Action.DirectPair -> current

            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * The reader is authorising, and Cancel is ignored from here. Approved leads to Approved only
     * for PayPal transactions; others wait for ApprovedMessage. Completing goes straight to
     * Completed, SignatureRequired builds CardInfo with empty strings for any missing name, last
     * digits or card type, and RemoveCard is acted on only while the card is inserted. A reader
     * back in Preparing or PinEntrance sends the flow back to those steps.
     */
    private fun reduce(current: Transaction.State.Authorizing, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
                is TransactionReaderStates.Preparing -> when (state.stats.cardPresenceState.isCardPresented) {
                    true -> Transaction.State.CardPresented(
                        state.transaction,
                        current.readerInfo,
                        state.stats.toCardEntryMode(),
                        current.reader,
                    )

                    else -> Transaction.State.PresentCard(
                        state.transaction,
                        current.readerInfo,
                        current.reader.availableAccessibilityModes,
                        current.reader,
                    )
                }

                is TransactionReaderStates.PinEntrance -> Transaction.State.PinEntrance(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    false,
                    state.digits,
                    current.reader,
                )

                is TransactionReaderStates.Approved -> when (current.info.isPayPalTransaction()) {
                    true -> Transaction.State.Approved(current.info, current.readerInfo, current.cardEntryMode, state.payload.toResult(), state.payload, current.reader)
                    else -> current
                }

                is TransactionReaderStates.ApprovedMessage -> Transaction.State.Approved(current.info, current.readerInfo, current.cardEntryMode, state.payload.toResult(), state.payload, current.reader)

                is TransactionReaderStates.Completing -> Transaction.State.Completed(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    state.payload.toResult(),
                    state.payload,
                    current.reader,
                )

                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull(),
                )

                is TransactionReaderStates.SignatureRequired -> Transaction.State.RequireSignature(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    CardInfo(state.payload.cardHolderName() ?: "", state.payload.cardLastDigits ?: "", state.payload.cardType ?: ""),
                    state.merchantInfo,
                    current.reader,
                )

                is TransactionReaderStates.RemoveCard -> when {
                    // Any card presence other than CardInserted keeps the state, so only an
                    // inserted card leads to the remove-card step.
                    state.stats.cardPresenceState == CardPresenceState.CardInserted -> Transaction.State.RemoveCard(
                        current.info,
                        current.readerInfo,
                        current.cardEntryMode,
                        state.payload,
                        current.reader,
                    )

                    else -> current
                }

                is ReaderState.FallingInSleep -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                is ReaderState.Disconnected -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                is ReaderState.Sleeping -> Transaction.State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull(),
                )

                else -> current
            }

            is Transaction.Action.Cancel -> current

            is Transaction.Action.ReaderConnectionAvailable -> current

            is Transaction.Action.BluetoothDisabled -> current

            is Transaction.Action.DirectPair -> current

            else -> throw IllegalTransitionException(current, action)
        }
    }


    // One reduce overload per transaction state: maps an action to the next state,
    // or throws for an action that the state does not accept.
    private fun reduce(current: State.RequireSignature, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected, is ReaderState.FallingInSleep,
                is ReaderState.Sleeping -> State.Failed(
                    readerInfo = current.readerInfoOrNull(), info = current.info,
                    reason = TransactionFailureReason.ReaderDisconnected(translations),
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                else -> current
            }
            is Action.UploadSignature -> State.UploadingSignature(
                info = current.info,
                readerInfo = current.readerInfo,
                cardEntryMode = current.cardEntryMode,
                signature = action.signature,
                reader = current.reader,
            )
            is Action.Cancel -> State.Canceling(
                info = current.info,
                readerInfo = current.readerInfo,
                reader = current.reader,
            )
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The signature was sent on entry, and Cancel is ignored while it uploads. The reader's
     * approval message, Completing or an inserted-card RemoveCard move the flow on, and losing the
     * reader fails with ReaderDisconnected.
     */
    private fun reduce(current: State.UploadingSignature, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected, is ReaderState.FallingInSleep,
                is ReaderState.Sleeping -> State.Failed(
                    readerInfo = current.readerInfoOrNull(), info = current.info,
                    reason = TransactionFailureReason.ReaderDisconnected(translations),
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.ApprovedMessage -> State.Approved(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = action.state.payload.toResult(),
                    payload = action.state.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    State.RemoveCard(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
                is TransactionReaderStates.Completing -> State.Completed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = action.state.payload.toResult(),
                    payload = action.state.payload,
                    reader = current.reader,
                )
                else -> current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Once approved, losing the reader no longer fails the transaction: the payload gets
     * READER_DISCONNECTED as its post-online-auth error and the transaction completes. The
     * approved-message screen states move to ApprovedScreenDisplaying or ApprovedScreenDisplayed
     * and keep the result already computed, while Completing builds a new result from the payload.
     */
    private fun reduce(current: State.Approved, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    // The payload is changed in place before toResult() is called, so the flag is
                    // set on the same payload object that Completed stores.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    State.Completed(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionApprovedMessageState.ShowingApprovedMessage -> State.ApprovedScreenDisplaying(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.result,
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionApprovedMessageState.ApprovedMessageShown -> State.ApprovedScreenDisplayed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.result,
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    State.RemoveCard(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
                else -> current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Handled like Approved while the approved screen shows, except that ShowingApprovedMessage is
     * not handled here; ApprovedMessageShown moves on to ApprovedScreenDisplayed.
     */
    private fun reduce(current: State.ApprovedScreenDisplaying, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    State.Completed(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionApprovedMessageState.ApprovedMessageShown -> State.ApprovedScreenDisplayed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.result,
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    State.RemoveCard(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
                else -> current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * After the approved screen, only completion, Declined, an inserted-card RemoveCard or the
     * loss of the reader change the state; loss of the reader completes the transaction with the
     * disconnect flag set.
     */
    private fun reduce(current: State.ApprovedScreenDisplayed, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    State.Completed(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    State.RemoveCard(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
                else -> current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for the card to be taken out. Completing and a lost reader both end in Completed, the
     * latter with READER_DISCONNECTED on the payload, while Declined still fails.
     */
    private fun reduce(current: State.RemoveCard, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    State.Completed(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                else -> current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Cancel was sent on entry, but the reader may still finish. Completing ends in Completed with
     * the entry mode read from its stats, and toCardEntryMode throws AssertionError if those stats
     * show no card. Declined fails with the reader's reason, and losing the reader fails as
     * CanceledByUser.
     */
    private fun reduce(current: State.Canceling, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected ->
                    State.Failed(
                        readerInfo = current.readerInfoOrNull(),
                        info = current.info,
                        reason = TransactionFailureReason.CanceledByUser(translations),
                        reader = current.readerOrNull(),
                    )
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    info = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    info = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = action.state.stats.toCardEntryMode(),
                    result = action.state.payload.toResult(),
                    payload = action.state.payload,
                    reader = current.reader,
                )
                else -> current
            }

            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Terminal: reader, connection, pairing and cancel actions are ignored, and any other action
     * throws.
     */
    private fun reduce(current: State.Completed, action: Action): State {
        return when (action) {
            // Transaction is completed and we don't care about reader connection state anymore
            is Action.UpdateReaderState,
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Failed ignores reader and user actions. CompleteFailedTransaction moves to
     * CompletingFailedTransaction with the same reader info, info, reason and reader, and mutate
     * then sends Complete to the reader if there is one. Because mutateReaderStateSubscription
     * treats Failed as having no reader, that step attaches the reader observer again when a
     * reader is held.
     */
    private fun reduce(current: State.Failed, action: Action): State =
        when (action) {
            is Action.AvailableReaders,
            is Action.UpdateReaderState,
            is Action.SelectReader,
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair,
            -> current
            is Action.CompleteFailedTransaction -> State.CompletingFailedTransaction(
                readerInfo = current.readerInfo,
                info = current.info,
                reason = current.reason,
                reader = current.reader,
            )
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Terminal for the failed path: further reader, selection, cancel, Bluetooth, pairing and
     * repeated complete actions are ignored, and any other action throws.
     */
    private fun reduce(current: State.CompletingFailedTransaction, action: Action): State =
        when (action) {
            is Action.AvailableReaders,
            is Action.UpdateReaderState,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.DirectPair,
            ->
                current
            else -> throw IllegalTransitionException(current, action)
        }
}
