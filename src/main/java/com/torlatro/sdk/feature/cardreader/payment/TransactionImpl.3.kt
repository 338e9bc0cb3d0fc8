package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.Transaction.State
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.BluetoothDisabled
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Preparing
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WakingUpReader
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.AuthRequired
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByUser
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.PlatformClock
import kotlin.time.Duration.Companion.seconds

/**
 * Reducer for the transaction flow. Each reduce overload maps one State plus an Action to the next
 * State; an action a state does not list throws IllegalTransitionException. In every state shown,
 * Cancel and NotInitialized end in Failed, keeping whatever reader info the state holds.
 */
internal class TransactionImpl(
    private val clock: PlatformClock,
    private val translations: Translations,
) : Transaction {

    /**
     * 20 seconds is 20,000 ms. Deadlines are clock.timeSinceBoot plus this value, so they must
     * always be compared against timeSinceBoot and never against any other clock.
     */
    private val reservingReaderTimeoutMillis = 20.seconds.inWholeMilliseconds

    /**
     * Only AvailableReaders moves this state forward. Config, connection, pairing, selection and
     * reader-state actions leave it unchanged.
     */
    private fun reduce(current: State.LoadingReaders, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.PaymentConfigValue,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(readerInfoOrNull(current), current.info, CanceledByUser(translations), readerOrNull(current))
            is Transaction.Action.NotInitialized -> State.Failed(readerInfoOrNull(current), current.info, AuthRequired(translations), readerOrNull(current))
            is Transaction.Action.BluetoothDisabled -> BluetoothDisabled(readerInfoOrNull(current), current.info)
            is Transaction.Action.DirectPair, is Transaction.Action.SelectReader, is Transaction.Action.UpdateReaderState -> current
            is Transaction.Action.AvailableReaders -> {
                // The exclusions are recomputed against the fresh reader list first, so the filter
                // below and the next state use the same set.
                val combinedExcludedReaders = removeOnlineReaders(current.excludedReaders, action.readers)
                val readersForSelection = action.readers.filterNot {
                    combinedExcludedReaders.contains(it.tag)
                }
                // When every listed reader is excluded, or the list is empty, the directPairUri
                // already collected is carried into NoReaderAvailable.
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
     * DirectPair replaces the stored uri and keeps the exclusions. Selection and reader-state
     * actions are ignored because there is nothing to select.
     */
    private fun reduce(current: State.NoReaderAvailable, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.NoPaymentConfig, is Transaction.Action.ReaderConnectionAvailable, is Transaction.Action.SelectReader -> current
            is Transaction.Action.UpdateReaderState -> current
            is Transaction.Action.DirectPair -> State.NoReaderAvailable(current.info, current.excludedReaders, action.uri)
            is Transaction.Action.Cancel -> State.Failed(readerInfoOrNull(current), current.info, CanceledByUser(translations), readerOrNull(current))
            is Transaction.Action.NotInitialized -> State.Failed(readerInfoOrNull(current), current.info, AuthRequired(translations), readerOrNull(current))
            is Transaction.Action.BluetoothDisabled -> BluetoothDisabled(readerInfoOrNull(current), current.info)
            is Transaction.Action.AvailableReaders -> {
                val combinedExcludedReaders = removeOnlineReaders(current.excludedReaders, action.readers)
                val readersForSelection = action.readers.filterNot {
                    combinedExcludedReaders.contains(it.tag)
                }
                // Any reader left after filtering leads straight to selection, as in the other
                // states.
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
     * Selection state. PaymentConfigValue is accepted and ignored here, as in LoadingReaders and
     * ReservingReader.
     */
    private fun reduce(current: State.SelectReader, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.PaymentConfigValue,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(readerInfoOrNull(current), current.info, CanceledByUser(translations), readerOrNull(current))
            is Transaction.Action.NotInitialized -> State.Failed(readerInfoOrNull(current), current.info, AuthRequired(translations), readerOrNull(current))
            is Transaction.Action.BluetoothDisabled -> BluetoothDisabled(readerInfoOrNull(current), current.info)
            is Transaction.Action.DirectPair, is Transaction.Action.UpdateReaderState -> current
            is Transaction.Action.SelectReader -> {
                // The tag is matched only against readers offered by this state. A tag from an
                // older list finds nothing.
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
                    // An unknown tag yields a new SelectReader with the same contents rather than
                    // current.
                    State.SelectReader(current.info, current.readers, current.excludedReaders)
                }
            }
            is Transaction.Action.AvailableReaders -> {
                // A new reader list replaces the offered one. If the filter leaves nothing,
                // selection falls back to NoReaderAvailable without a directPairUri argument.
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
     * A reader has been chosen, and its reported state decides the next step. Connecting and
     * Configuring both start a fresh 20 s deadline; Configuring also sets configuringReceipt. On
     * ReadyForTransaction, Preparing keeps the selected tag but takes info and stats from the
     * ready state. On Invalid or InTransaction the flow returns to LoadingReaders with the
     * exclusions unchanged, so this reader can be offered again.
     */
    private fun reduce(current: State.ReservingReader, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.PaymentConfigValue,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(readerInfoOrNull(current), current.info, CanceledByUser(translations), readerOrNull(current))
            is Transaction.Action.NotInitialized -> State.Failed(readerInfoOrNull(current), current.info, AuthRequired(translations), readerOrNull(current))
            is Transaction.Action.BluetoothDisabled -> BluetoothDisabled(readerInfoOrNull(current), current.info)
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
                        configuringReceipt = true
                    )

                    is ReaderState.Sleeping -> WakingUpReader(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        reader = current.reader
                    )

                    is TransactionReaderStates.ReadyForTransaction -> Preparing(
                        info = maybeRequestGratuity(current.info, current.readerInfo.model),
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
     * Here Configuring keeps the existing timeoutAt and does not restart the 20 s.
     * PaymentConfigValue is not listed and throws.
     */
    private fun reduce(current: State.WaitingReaderConnected, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(readerInfoOrNull(current), current.info, CanceledByUser(translations), readerOrNull(current))
            is Transaction.Action.NotInitialized -> State.Failed(readerInfoOrNull(current), current.info, AuthRequired(translations), readerOrNull(current))
            is Transaction.Action.BluetoothDisabled -> BluetoothDisabled(readerInfoOrNull(current), current.info)
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.AvailableReaders -> handleAvailableReadersAction(action, current, current.info, current.readerInfo, current.reader)
            is Transaction.Action.UpdateReaderState ->
                when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        // A disconnect before the deadline is ignored. Integrated readers never
                        // leave this state on a disconnect. Example: with timeoutAt = t + 20,000,
                        // a disconnect at t + 25,000 moves to WaitingReaderTurnedOn with timeoutAt
                        // = t + 45,000.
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
                        configuringReceipt = true
                    )

                    is ReaderState.Sleeping -> WakingUpReader(
                        info = current.info,
                        readerInfo = current.readerInfo,
                        reader = current.reader
                    )

                    is TransactionReaderStates.ReadyForTransaction -> Preparing(
                        info = maybeRequestGratuity(current.info, current.readerInfo.model),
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
     * Second waiting phase after a reader missed the connection deadline. Configuring is not
     * handled here and falls to the else branch, leaving the state unchanged.
     */
    private fun reduce(current: State.WaitingReaderTurnedOn, action: Transaction.Action) =
        when (action) {
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.NoPaymentConfig -> current
            is Transaction.Action.Cancel -> State.Failed(readerInfoOrNull(current), current.info, CanceledByUser(translations), readerOrNull(current))
            is Transaction.Action.NotInitialized -> State.Failed(readerInfoOrNull(current), current.info, AuthRequired(translations), readerOrNull(current))
            is Transaction.Action.BluetoothDisabled -> BluetoothDisabled(readerInfoOrNull(current), current.info)
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.AvailableReaders -> handleAvailableReadersAction(action, current, current.info, current.readerInfo, current.reader)
            is Transaction.Action.UpdateReaderState ->
                when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        // Once this second deadline passes on a disconnect, the reader's tag is
                        // added to the exclusions. The filter in the selection paths then drops
                        // it, unless removeOnlineReaders releases it. Earlier disconnects are
                        // ignored.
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
                        info = maybeRequestGratuity(current.info, current.readerInfo.model),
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
     * While the reader updates, new reader lists and BluetoothDisabled are ignored. Here, unlike
     * the other states, BluetoothDisabled does not move to BluetoothDisabled. PaymentConfigValue
     * and NoPaymentConfig are not listed and throw. A disconnect during the update returns to
     * ReservingReader with the same reader and an empty exclusion set, so earlier exclusions are
     * dropped. A reader reporting InTransaction here throws.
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

            is Transaction.Action.Cancel -> State.Failed(readerInfoOrNull(current), current.info, CanceledByUser(translations), readerOrNull(current))
            is Transaction.Action.NotInitialized -> State.Failed(readerInfoOrNull(current), current.info, AuthRequired(translations), readerOrNull(current))
            is Transaction.Action.ReaderConnectionAvailable,
            is Transaction.Action.BluetoothDisabled,
            is Transaction.Action.DirectPair -> current

            else -> throw IllegalTransitionException(current, action)
        }

}
