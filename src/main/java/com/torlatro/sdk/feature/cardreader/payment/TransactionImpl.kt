package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.meta.PlatformClock
import java.util.UUID

class TransactionImpl(
    override val id: UUID,
    private val reference: TransactionReference,
    private val paymentConfigState: com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State>,
    private val reporter: TransactionAnalyticsReporter,
    private val readersProviderHolder: AvailableReadersProvider,
    private val translations: Translations,
    private val clock: PlatformClock,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker,
    private val paymentMethodValidator: PaymentMethodValidator,
    private val offlineTransactionValidator: OfflineTransactionValidator,
    private val gratuityValidator: CardGratuityValidator,
    private val eventsLoop: EventsLoop,
) : Transaction {

    private val logger = Log.transaction.get(id.toString())

    /**
     * Every state change runs mutateReaderStateSubscription, so moving between states is what adds
     * and removes the reader-state observer.
     */
    private val _state: MutableState<Transaction.State> =
        MutableState.create(Transaction.State.Initial as Transaction.State) { oldState, newState ->
            mutateReaderStateSubscription(oldState, newState)
        }

    override val state: com.torlatro.sdk.commons.state.State<Transaction.State> = _state

    /**
     * Registered on eventsLoop in mutateReaderStateSubscription. Each reader state becomes an
     * UpdateReaderState action.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override
        fun onNext(state: ReaderState) {
            action(Transaction.Action.UpdateReaderState(state))
        }
    }

    /**
     * Provider states other than these two send no action.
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
     * Only Available and BluetoothDisabled send an action. Any other availability state is
     * ignored.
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

    private val userConfigObserver =
        object : StateObserver<PaymentConfigurationManager.State> {
            override
            fun onNext(state: PaymentConfigurationManager.State) {
                // Offline is handled the same as having no configuration. Loading and waiting
                // states send nothing, so the transaction keeps waiting for a final result.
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
     * Readers without accessibility support report no modes.
     */
    private fun getAvailableAccessibilityModes(reader: Reader): List<AccessibilityModeType> {
        return if (reader is ReaderWithAccessibilitySupport) {
            reader.modes()
        } else {
            emptyList()
        }
    }

    /**
     * States in which reader connection availability is observed. NoReaderAvailable is observed
     * only while there is no direct-pair URI.
     */
    private fun getObserveReaderConnectionAvailability(state: Transaction.State): Boolean {
        return when (state) {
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
    }

    /**
     * States in which the list of available readers is observed.
     */
    private fun getObserveReadersProvider(state: Transaction.State): Boolean {
        return when (state) {
            is Transaction.State.LoadingReaders -> true
            is Transaction.State.SelectReader -> true
            is Transaction.State.NoReaderAvailable -> true
            is Transaction.State.ReservingReader -> true
            else -> false
        }
    }

    private fun <T : Transaction.State> handleAvailableReadersAction(
        availableReaders: Transaction.Action.AvailableReaders,
        currentState: T,
        currentTransactionInfo: TransactionInfo,
        currentReaderInfo: SelectedReaderInfo,
        currentReader: Reader,
    ): Transaction.State {
        // The first reader with the selected tag is used. If none is found, the selection is
        // dropped.
        val reader = availableReaders.readers.firstOrNull {
            it.tag == currentReaderInfo.tag
        }?.reader

        if (reader != null) {
            // Readers are matched by tag, but the subscription is tied to the instance. A new
            // instance with the same tag goes through SelectReader so the subscription can move to
            // it without a direct reader-to-reader change.
            if (reader != currentReader) {
                /*
                    Same tag, but a different reader instance
                */
                logger.d("Reader instance has changed, re-selecting reader to listen reader states from right instance")
                return Transaction.State.SelectReader(currentTransactionInfo, availableReaders.readers, emptySet())
            } else {
                return currentState
            }
        } else {
            /*
                The current reader is no longer among the available readers
            */
            return if (availableReaders.readers.isNotEmpty()) {
                Transaction.State.SelectReader(currentTransactionInfo, availableReaders.readers, emptySet())
            } else {
                Transaction.State.NoReaderAvailable(currentTransactionInfo, emptySet())
            }
        }
    }

    /**
     * Only a NotRequested gratuity can become Requested, and only when the first config for this
     * reader model is enabled, available and has an apiStyle. Any other gratuity value is kept as
     * it is. The amount is recomputed in every case.
     */
    private fun maybeRequestGratuity(transactionInfo: TransactionInfo, readerModel: ReaderModel): TransactionInfo {
        // Entries can be null, so a null entry never matches a model.
        val gratuityConfig = transactionInfo.paymentConfiguration.gratuityConfigs.firstOrNull {
            it?.readerModel == readerModel
        }

        val isGratuityConfigValid = gratuityConfig != null &&
                gratuityConfig.isEnabled &&
                gratuityConfig.isAvailable &&
                gratuityConfig.apiStyle != null

        val gratuityInfo = if (transactionInfo.gratuity !is GratuityInfo.NotRequested || !isGratuityConfigValid) {
            transactionInfo.gratuity
        } else {
            GratuityInfo.Requested
        }

        return transactionInfo.mutate(amount = amount(transactionInfo), gratuity = gratuityInfo)
    }

    /**
     * Keeps exactly one reader-state subscription, on the reader of the current state. Failed
     * states count as having no reader, so entering Failed drops the subscription even though
     * Failed can still carry a reader. Moving straight from one reader to a different one is not
     * allowed and trips the assertion below.
     */
    private fun mutateReaderStateSubscription(oldState: Transaction.State, newState: Transaction.State) {
        val isInRightState: (Transaction.State) -> Boolean = { it !is Transaction.State.Failed }

        // Failed is treated as reader-less here, so a failed transaction gets no further
        // reader-state updates.
        val oldReader = if (isInRightState(oldState)) readerOrNull(oldState) else null
        val newReader = if (isInRightState(newState)) readerOrNull(newState) else null

        if (newReader != null) {
            if (oldReader == null) {
                newReader.state.addObserver(readerStateObserver, eventsLoop)
            } else if (oldReader != newReader) {
                // Reaching this means a state swapped its reader without passing through a state
                // that has none.
                throw AssertionError()
            }
        } else if (oldReader != null) {
            oldReader.state.removeObserver(readerStateObserver)
        }
    }

    private fun onTransactionReaderStatesWhilePreparing(
        current: Transaction.State.Preparing,
        state: TransactionReaderStates,
    ): Transaction.State {
        // Reader states that belong to another transaction id are not applied. The flow restarts
        // from LoadingReaders with the same info.
        if (state.transaction.id != current.info.id) {
            return Transaction.State.LoadingReaders(current.info, emptySet())
        }
        return when (state) {
            is TransactionReaderStates.Declined -> Transaction.State.Failed(
                readerInfoOrNull(current),
                current.info,
                state.reason,
                readerOrNull(current)
            )
            is TransactionReaderStates.RequestingGratuity -> Transaction.State.WaitingForGratuity(
                current.info,
                current.readerInfo,
                state.requestType,
                state.maxPercentage,
                state.allowCents,
                current.reader,
                getAvailableAccessibilityModes(current.reader),
            )
            is TransactionReaderStates.SelectingInstallment -> Transaction.State.SelectInstallment(
                state.transaction,
                current.readerInfo,
                state.options,
                current.reader
            )
            is TransactionReaderStates.HasFinalAmount -> {
                // The reader's transaction info replaces current.info here, so the final amount
                // comes from the reader. SelectInstallment above does the same.
                Transaction.State.Initializing(state.transaction, current.readerInfo, current.reader)
            }
            else -> current
        }
    }

    private fun onUpdatingReader(
        current: Transaction.State,
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        reader: Reader,
        readerState: ReaderState.Updating,
    ): Transaction.State {
        return when (readerState.configuration.softwareUpdate) {
            // With a mandatory update, the update states decide the transaction state. Other
            // reader states leave it unchanged.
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
                val isReady = readerState is TransactionReaderStates.ReadyForTransaction
                // Without a mandatory update, only a ready reader moves a reserving, waking or
                // waiting state on to Preparing. The update-related transaction states should not
                // be reachable here, so they fail hard.
                when {
                    current is Transaction.State.ReservingReader && isReady ->
                        Transaction.State.Preparing(
                            maybeRequestGratuity(info, current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                readerState.info,
                                readerState.stats
                            ),
                            reader
                        )
                    current is Transaction.State.WakingUpReader && isReady ->
                        Transaction.State.Preparing(
                            maybeRequestGratuity(info, current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                readerState.info,
                                readerState.stats
                            ),
                            reader
                        )
                    current is Transaction.State.WaitingReaderConnected && isReady ->
                        Transaction.State.Preparing(
                            maybeRequestGratuity(info, current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                readerState.info,
                                readerState.stats
                            ),
                            reader
                        )
                    current is Transaction.State.WaitingReaderTurnedOn && isReady ->
                        Transaction.State.Preparing(
                            maybeRequestGratuity(info, current.readerInfo.model),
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

    private fun reduce(
        current: Transaction.State.Initial,
        action: Transaction.Action,
    ): Transaction.State {
        // From Initial, only Start and DirectPair are accepted. Any other action throws.
        return when (action) {
            is Transaction.Action.Start -> {
                // Zero counts as invalid as well as negative amounts. The transaction fails before
                // any payment info is loaded.
                if (amount(action.info) <= 0) {
                    return Transaction.State.Failed(
                        readerInfoOrNull(current),
                        action.info,
                        TransactionFailureReason.InvalidArguments(translations),
                        readerOrNull(current)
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
     * Removes the tags of readers that are now online. Tags missing from the list are kept. For
     * example, {"a","b"} with "a" online and "b" offline gives {"b"}.
     */
    private fun removeOnlineReaders(onlineReaders: Set<String>, readers: List<AvailableReader>): Set<String> {
        return onlineReaders.minus(
            readers.asSequence()
                .filter { it.isOnline }
                .map { it.tag }
        )
    }

    /**
     * Only valid once a card has been presented. Unknown and NotPresented are treated as
     * programming errors.
     */
    private fun toCardEntryMode(stats: CardReaderStats): CardEntryMode {
        return when (stats.cardPresenceState) {
            CardPresenceState.Unknown -> throw AssertionError()
            CardPresenceState.NotPresented -> throw AssertionError()
            CardPresenceState.CardInserted -> CardEntryMode.Chip
            CardPresenceState.CardSwiped -> CardEntryMode.Magstripe
            CardPresenceState.CtlsCardRead -> CardEntryMode.Contactless
        }
    }

    /**
     * Only valid while an update is in progress, as in the Started update state.
     */
    private fun toUpdateProgress(stats: CardReaderStats): Double {
        return when (val status = stats.updateStatus) {
            is ReaderUpdateStatus.InProgress -> status.progress
            else -> throw AssertionError("Unsupported reader update status $status")
        }
    }

    /**
     * Returns null when not in offline mode, meaning no offline validation was run. The model is
     * always DatecsV3.
     */
    private fun validateV3OfflineConfigs(info: TransactionInfo): OfflineTransactionValidationResult? {
        if (info.processingMode == ProcessingMode.OFFLINE) {
            return offlineTransactionValidator.validateOfflineTransaction(info, ReaderModel.DatecsV3, true)
        } else {
            return null
        }
    }

}
