package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import timber.log.Timber
import java.util.UUID

/**
 * State machine for one card transaction: actions are reduced into a new Transaction.State, and
 * mutate performs the side effects of moving from one state to the next.
 */
internal class TransactionImpl(
    override val id: UUID,
    override val reference: TransactionReference,
    private val paymentConfigState: State<PaymentConfigurationManager.State>,
    private val reporter: TransactionAnalyticsReporter,
    private val readersProviderHolder: AvailableReadersProvider,
    private val translations: Translations,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val paymentMethodValidator: PaymentMethodValidator,
    private val gratuityValidator: CardGratuityValidator,
    private val eventsLoop: EventsLoop,
) : Transaction {

    /**
     * Readers provider updates become transaction actions. Searching is dropped, so only a settled
     * result or Locating moves the state.
     */
    private val availableReadersObserver = StateObserver<AvailableReadersProvider.State>(eventsLoop) {
        when (it) {
            is AvailableReadersProvider.State.NoReaders -> {
                Timber.d("[TR($publicId)] no available readers")
                action(Transaction.Action.NoReadersAvailable(it.translation))
            }

            is AvailableReadersProvider.State.Searching -> Unit
            is AvailableReadersProvider.State.Ready -> {
                Timber.d("[TR($publicId)] available readers ${it.readers.map(AvailableReader::localName)}")
                action(Transaction.Action.AvailableReaders(it.readers))
            }

            is AvailableReadersProvider.State.Locating -> {
                Timber.d("[TR($publicId)] searching for available readers")
                action(Transaction.Action.SearchingForReaders)
            }
        }
    }

    /**
     * Registered only while the state asks for reader connection availability, and only when a
     * checker was supplied.
     */
    private val readerConnectionAvailabilityObserver =
        StateObserver<ReaderConnectionAvailabilityChecker.State>(eventsLoop) {
            when (it) {
                ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> {
                    Timber.d("[TR($publicId)] no bluetooth")
                    action(Transaction.Action.BluetoothDisabled)
                }

                ReaderConnectionAvailabilityChecker.State.Available -> {
                    Timber.d("[TR($publicId)] ready for connection")
                    action(Transaction.Action.ReaderConnectionAvailable)
                }
            }
        }

    /**
     * Only Success and Empty produce actions. Sync and Unauthorized are ignored, so the
     * transaction waits in LoadingPaymentInfo until a final result arrives.
     */
    private val userConfigObserver = StateObserver<PaymentConfigurationManager.State>(eventsLoop) {
        when (it) {
            is PaymentConfigurationManager.State.Success -> {
                Timber.d("[TR($publicId)] config successfully synced")
                action(Transaction.Action.PaymentConfigValue(it))
            }

            PaymentConfigurationManager.State.Empty -> {
                Timber.d("[TR($publicId)] no config")
                action(Transaction.Action.NoPaymentConfig)
            }

            is PaymentConfigurationManager.State.Sync, PaymentConfigurationManager.State.Unauthorized -> Unit
        }
    }

    /**
     * Every transaction starts in Initial.
     */
    private val _state = MutableState<Transaction.State>(Transaction.State.Initial)
    override val state: State<Transaction.State> = _state

    /**
     * Reduction is posted to eventsLoop, so actions from callers and observers are applied one at
     * a time, in posting order. An action the current state does not accept throws
     * IllegalTransitionException inside the posted task.
     */
    override fun action(action: Transaction.Action) =
        eventsLoop.post { _state.update { reduce(it, action) } }

    // Sends reader commands and (un)subscribes observers on state transitions.
    internal fun mutate(old: Transaction.State, new: Transaction.State) {
        // Commands are sent when a state is entered. Where old is checked, a state replaced by
        // another of the same type does not re-send its command.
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
                // No check on old here, so Cancel is sent every time new is Canceling, even when
                // old is already Canceling.
                new.reader.command(
                    TransactionReaderCommands.Cancel(id, TransactionFailureReason.CanceledByUser(translations)),
                )
            }

            is Transaction.State.PreparingAccessibilityConfiguration -> {
                new.reader.command(TransactionReaderCommands.RequestAccessibilityMode(id, new.accessibilityMode))
            }

            is Transaction.State.ConfiguringAccessibilityMode -> {
                new.reader.command(
                    TransactionReaderCommands.ConfigureAccessibilityMode(
                        id,
                        new.accessibilityMode,
                        new.accessibilityConfiguration,
                    ),
                )
            }

            is Transaction.State.CancelingAccessibilityMode -> {
                new.reader.command(TransactionReaderCommands.CancelAccessibilityModeConfiguration(id))
            }

            is Transaction.State.SelectingInstallment -> {
                new.reader.command(
                    InstallmentManager.Command.SelectInstallment(new.info.id, new.option),
                )
            }

            is Transaction.State.SelectingPaymentApp -> {
                new.reader.command(
                    TransactionsInitializer.Command.SelectExtApp(new.info.id, new.app.id),
                )
            }

            is Transaction.State.SelectingGratuity -> {
                // A Valid or Skipped result sets the gratuity to result.new. Any other result
                // cancels the whole transaction with GratuityError instead of sending a gratuity
                // value.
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
                // The reader can be null here, and Complete is sent only when one is present.
                new.reader?.command(TransactionReaderCommands.Complete(new.info.id))
            }

            else -> Unit
        }

        // The observer is added on entering LoadingPaymentInfo and removed on leaving it. A
        // LoadingPaymentInfo to LoadingPaymentInfo transition therefore neither registers it twice
        // nor drops it.
        val isPreviousConfig = old is Transaction.State.LoadingPaymentInfo
        val isConfigRequired = new is Transaction.State.LoadingPaymentInfo
        if (!isPreviousConfig && isConfigRequired) {
            paymentConfigState.addObserver(userConfigObserver, eventsLoop)
        }
        if (isPreviousConfig && !isConfigRequired) {
            paymentConfigState.removeObserver(userConfigObserver)
        }

        // Same edge-triggered rule, keyed on observeReadersProvider, so adds and removes stay
        // paired.
        if (!old.observeReadersProvider && new.observeReadersProvider) {
            readersProviderHolder.state.addObserver(availableReadersObserver, eventsLoop)
        }

        if (old.observeReadersProvider && !new.observeReadersProvider) {
            readersProviderHolder.state.removeObserver(availableReadersObserver)
        }

        // With no checker, no availability actions come from here, and states that wait for them
        // do not change through this source.
        readerConnectionAvailabilityChecker?.let { checker ->
            if (!old.observeReaderConnectionAvailability && new.observeReaderConnectionAvailability) {
                checker.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            }
            if (old.observeReaderConnectionAvailability && !new.observeReaderConnectionAvailability) {
                checker.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }

        // Called on every transition, including same-type replacements that sent no command.
        reporter.report(old, new)
        mutateReaderStateSubscription(old, new)
    }

    /**
     * Each branch smart-casts current, so the matching private overload is chosen at compile time.
     * The when is an exhaustive expression, so a new state type fails to compile until it gets a
     * branch here.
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
     * Actions not listed fall through to IllegalTransitionException.
     */
    @Suppress("CognitiveComplexMethod")
    private fun reduce(current: Transaction.State.BluetoothDisabled, action: Transaction.Action) = when (action) {
        // Configuration is loaded again from the start. Only info is carried over, so no direct
        // pair URI survives this path.
        Transaction.Action.ReaderConnectionAvailable -> {
            Transaction.State.LoadingPaymentInfo(
                info = current.info,
            )
        }

        // These are ignored while Bluetooth is off, and the state stays as it is.
        Transaction.Action.BluetoothDisabled,
        is Transaction.Action.AvailableReaders, is Transaction.Action.SelectReader,
        is Transaction.Action.UpdateReaderState,
        Transaction.Action.NoPaymentConfig,
        -> current

        is Transaction.Action.DirectPair -> {
            // The URI is kept so LoadingReaders can pair directly once configuration succeeds.
            Transaction.State.LoadingPaymentInfo(
                info = current.info,
                directPairUri = action.uri,
            )
        }

        is Transaction.Action.Cancel -> {
            Transaction.State.Failed(
                reader = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.CanceledByUser(translations),
                readerCommands = current.readerOrNull(),
            )
        }

        // An uninitialized SDK fails the transaction as AuthRequired rather than as a
        // cancellation.
        Transaction.Action.NotInitialized -> {
            Transaction.State.Failed(
                reader = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.AuthRequired(translations),
                readerCommands = current.readerOrNull(),
            )
        }

        else -> throw IllegalTransitionException(current, action)
    }

    private fun reduce(current: Transaction.State.LoadingPaymentInfo, action: Transaction.Action) = when (action) {
        is Transaction.Action.PaymentConfigValue -> {
            // Each purchase info type is converted with the received config before any validation
            // runs.
            val info = when (val domainPurchaseInfo = current.info) {
                is LegacyTxPurchaseInfo -> domainPurchaseInfo.toTransactionInfo(action.config)
                is PayPalOrderTxPurchaseInfo -> domainPurchaseInfo.toTransactionInfo(action.config)
            }
            // Offline validation runs before payment method validation, and its failure stops the
            // process. The failed state carries the converted info, not current.info.
            val offlineValidationResult = validateV3OfflineConfigs(info)
            if (offlineValidationResult is OfflineTransactionValidationResult.Failed) {
                Transaction.State.Failed(
                    reader = current.readerInfoOrNull(),
                    info = info,
                    reason = offlineValidationResult.reason,
                    readerCommands = current.readerOrNull(),
                )
            } else {
                when (
                    val result = paymentMethodValidator.validate(
                        purchaseInfo = info,
                        paymentConfigs = action.config.configs,
                    )) {
                    is PaymentMethodValidator.Result.Ok -> {
                        // Payment methods start empty. The direct pair URI from DirectPair is
                        // passed on.
                        Transaction.State.LoadingReaders(
                            info = info,
                            paymentMethods = emptySet(),
                            directPairUri = current.directPairUri,
                        )
                    }
                    is PaymentMethodValidator.Result.Failed -> Transaction.State.Failed(
                        reader = current.readerInfoOrNull(),
                        info = info,
                        reason = result.reason,
                        readerCommands = current.readerOrNull(),
                    )
                }
            }
        }

        // An Empty configuration is reported as AuthRequired.
        Transaction.Action.NoPaymentConfig -> {
            Transaction.State.Failed(
                reader = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.AuthRequired(translations),
                readerCommands = current.readerOrNull(),
            )
        }

        is Transaction.Action.ReaderConnectionAvailable -> current
        is Transaction.Action.BluetoothDisabled -> Transaction.State.BluetoothDisabled(
            reader = current.readerInfoOrNull(),
            info = current.info,
        )

        is Transaction.Action.DirectPair -> current

        is Transaction.Action.UpdateReaderState -> current
        is Transaction.Action.Cancel -> {
            Transaction.State.Failed(
                reader = current.readerInfoOrNull(),
                info = current.info,
                reason = TransactionFailureReason.CanceledByUser(translations),
                readerCommands = current.readerOrNull(),
            )
        }

        else -> throw IllegalTransitionException(current, action)
    }

}
