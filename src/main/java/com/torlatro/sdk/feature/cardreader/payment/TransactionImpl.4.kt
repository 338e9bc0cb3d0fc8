package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State.HasGratuityValue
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
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Canceling
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.CancelingGratuity
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Failed
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Initializing
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.PreparingAccessibilityConfiguration
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.ReservingReader
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.SelectInstallment
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WakingUpReader
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WrongGratuityValue
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter.Event.TippingCompletedTrackEvent
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter.Event.TippingInProgressEvent
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Declined
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity.GratuityValueInvalid
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity.TippingAmountError
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.SelectingInstallment
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Each reduce overload handles one gratuity-related state. In all of them, Disconnected or
 * FallingInSleep falls back to ReservingReader with an empty set, Sleeping goes to WakingUpReader,
 * and Declined goes to Failed. ReaderConnectionAvailable, BluetoothDisabled and DirectPair leave
 * the state unchanged. Any action not listed throws IllegalTransitionException.
 */
class TransactionImpl(
    private val reporter: TransactionAnalyticsReporter,
    private val state: com.torlatro.sdk.commons.state.State<Transaction.State>,
) : Transaction {

    // The reduce functions compute the next Transaction state for the current state and an incoming action.
    private fun reduce(current: State.WaitingForGratuity, action: Transaction.Action): State =
        when (action) {
            is AvailableReaders,
            is NotInitialized,
            -> current

            is SelectGratuity -> {
                // Only the first config whose reader model matches is taken. Entries may be null,
                // and a null entry never matches. When nothing matches, the elvis branch below
                // keeps the payment configuration as it is.
                val gratuityConfig = current.info.paymentConfiguration.gratuityConfigs
                    .find { it?.readerModel == current.readerInfo.model }

                // With or without a matching config, the new state always carries action.gratuity
                // and action.isFromPreset. The two branches differ only in whether info holds the
                // updated gratuity configs.
                gratuityConfig?.let {
                    // Only selectedType changes. Every other field of the matched config is
                    // carried over unchanged.
                    val copy = gratuityConfig.copy(selectedType = action.mode)

                    // Replace the gratuity config of the current reader model with the one carrying the selected mode
                    val paymentConfigurationMutated = PaymentConfiguration(
                        current.info.paymentConfiguration.currency,
                        current.info.paymentConfiguration.configs,
                        current.info.paymentConfiguration.accountTypeSelectionEnabled,
                        current.info.paymentConfiguration.installmentConfig,
                        current.info.paymentConfiguration.gratuityConfigs
                            .map {
                                // This keeps the list's length, order and null entries. If several
                                // entries share the model, each one is swapped for the copy made
                                // from the first match.
                                if (it?.readerModel == current.readerInfo.model) copy else it
                            },
                        current.info.paymentConfiguration.offlineConfigs
                    )

                    // The mutated info is passed on so that later states see the selected gratuity
                    // type in the payment configuration.
                    State.SelectingGratuity(
                        info = current.info.mutate(
                            paymentConfiguration = paymentConfigurationMutated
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
                    // This reducer reports as a side effect, so running it twice for the same
                    // action reports twice. With no tippingEvent nothing is reported. The state
                    // stays WaitingForGratuity either way.
                    action.state.tippingEvent?.let {
                        // The reporter is called synchronously inside the reducer, before the next
                        // state is returned.
                        reporter.report(
                            TippingInProgressEvent(
                                tippingEvent = it,
                                info = current.info,
                                readerInfo = current.readerInfo
                            )
                        )
                        // The let block returns current rather than the reporter's result, so this
                        // branch always yields current.
                        current
                    } ?: current
                }

                is GratuityManager.State.GratuityProvided -> {
                    // The completion event is reported only when the reader supplied
                    // tippingCompletedEvent. Its status travels with it.
                    action.state.tippingCompletedEvent?.let {
                        // Arguments are passed by position, in the order status, event, info,
                        // readerInfo.
                        reporter.report(
                            TippingCompletedTrackEvent(
                                action.state.status,
                                it,
                                current.info,
                                current.readerInfo
                            )
                        )
                    }
                    // GratuityProvided by itself does not leave WaitingForGratuity. The move to
                    // Initializing comes with a later HasFinalAmount.
                    current
                }

                is Declined -> Failed(current.readerInfoOrNull(), current.info, action.state.reason, current.readerOrNull())

                is SelectingInstallment -> SelectInstallment(
                    transaction = action.state.transaction,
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
     * Once a gratuity is being selected, further SelectGratuity actions are ignored, so the first
     * selection stands. Tipping progress events are not reported from this state.
     * SelectAccessibilityMode is not listed here, so it throws.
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
     * From this state the only ways out are CancelGratuity, Cancel, a reader sleep or disconnect,
     * and Declined. SelectGratuity and SelectAccessibilityMode throw IllegalTransitionException.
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
     * A repeated CancelGratuity is ignored while the cancel is pending. The transaction moves on
     * only when the reader reports HasGratuityValue, which carries the transaction used for
     * Initializing.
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
     * A new SelectGratuity from here goes straight to SelectingGratuity without updating the
     * payment configuration's gratuity configs, unlike the same action in WaitingForGratuity. A
     * RequestingGratuity from the reader returns to WaitingForGratuity. That state takes its mode,
     * maxPercentage and allowCents from the reader state rather than from this one, and its
     * accessibility modes from the current reader.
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
}
