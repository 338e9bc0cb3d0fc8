package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported

/**
 * The transaction state machine is split into one reduce overload per current state. Each overload
 * copies info, readerInfo, cardEntryMode and reader forward unless the reader supplies a
 * replacement. Declined always ends in Failed with the reader's reason, using the nullable
 * readerInfoOrNull and readerOrNull accessors.
 */
class TransactionImpl(
    private val logger: Logger,
    private val emvSettings: EmvSettings?,
    private val disconnectOnCompleted: Boolean,
    private val allowBackgroundConnection: Boolean,

    private val initializer: TransactionsInitializer,
    private val payments: UserPayments,
    private val userPresenceProvider: UserPresenceProvider,
    private val translations: Translations,
    private val currencyId: String,

    private val state: com.torlatro.sdk.commons.state.State<Transaction.State>,
) : Transaction {

    // Each reduce overload computes the next state for an action and throws
    // IllegalTransitionException when the transition is not allowed.
    private fun reduce(current: Transaction.State.CardPresented, action: Transaction.Action): Transaction.State {
        // Before PIN entry, losing the reader does not fail the payment. FallingInSleep moves to
        // ReservingReader with an empty set, Sleeping moves to WakingUpReader, and Disconnected
        // drops the reader and goes back to LoadingReaders. Validating is treated the same as
        // Authorizing. Reader states not listed here leave the state unchanged.
        return when (action) {
            is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
                is TransactionReaderStates.Preparing -> when {
                    // The order of these checks matters. Card removal is tested first, so a pulled
                    // card always returns to PresentCard, even if the entry mode or the
                    // transaction info changed in the same update. The entry-mode check runs
                    // before the info check, so if both change at once, only the new entry mode is
                    // taken and the old info is kept until a later Preparing arrives.
                    !state.stats.cardPresenceState.isCardPresented() -> Transaction.State.PresentCard(
                        current.info,
                        current.readerInfo,
                        current.reader.availableAccessibilityModes,
                        current.reader,
                    )

                    // The entry mode is derived from the reader stats on every Preparing. A
                    // change, for example from chip to contactless, produces a new CardPresented
                    // that keeps the current info.
                    state.stats.toCardEntryMode() != current.cardEntryMode -> Transaction.State.CardPresented(
                        current.info,
                        current.readerInfo,
                        state.stats.toCardEntryMode(),
                        current.reader,
                    )

                    // This compares references, not contents. A new transaction object from the
                    // reader replaces the info even when it is equal to the current one. When the
                    // object is the same instance, the current state object is returned unchanged.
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
     * A repeated SelectExtApp replaces the offered app list. This matters because
     * SelectPaymentsApp indexes the current list with appIndex and no range check is done here.
     * The index must refer to the list held by this state, not to an earlier one.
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
     * While an app is being selected, Initialized returns to CardPresented with the same entry
     * mode. A second SelectPaymentsApp is not listed, so it throws IllegalTransitionException. A
     * new SelectExtApp from the reader falls to the else branch and is ignored.
     */
    private fun reduce(current: Transaction.State.SelectingPaymentApp, action: Transaction.Action): Transaction.State {
        // Reader loss here follows the same rules as before PIN entry: it reserves, reloads or
        // wakes the reader instead of failing the transaction.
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
     * Once PIN entry has started, any reader loss becomes Failed with ReaderDisconnected instead
     * of reconnecting. AvailableReaders and NotInitialized are not listed here, so they throw,
     * unlike in the states before PIN entry.
     */
    private fun reduce(current: Transaction.State.PinEntrance, action: Transaction.Action): Transaction.State {
        // canSkipPin was fixed when this state was entered and is carried over on every digit
        // update. Preparing, Authorizing and Validating all move to Authorizing and replace the
        // info with the transaction reported by the reader.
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
     * Only a new PinEntrance, Declined or a reader loss leaves this state. An Authorizing or
     * Validating update is ignored here by the else branch. state.lastAttempt is taken from the
     * reader and is not counted by this class.
     */
    private fun reduce(current: Transaction.State.WrongPinEntered, action: Transaction.Action): Transaction.State {
        // A fresh PinEntrance after a wrong PIN keeps canSkipPin from the wrong-PIN state rather
        // than reading the reader configuration again.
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
     * Cancel is accepted here but ignored, so an authorization in progress cannot be moved to
     * Canceling. Losing the reader fails the transaction with ReaderDisconnected instead of trying
     * to reconnect. AvailableReaders and NotInitialized are not listed, so they throw.
     */
    private fun reduce(current: Transaction.State.Authorizing, action: Transaction.Action): Transaction.State {
        // A PinEntrance that arrives during authorization always sets canSkipPin to false,
        // whatever the reader configuration says.
        return when (action) {
            is Transaction.Action.UpdateReaderState -> when (val state = action.state) {
                is TransactionReaderStates.Preparing -> when (state.stats.cardPresenceState.isCardPresented()) {
                    // Preparing restarts the card step with the reader's new transaction info. If
                    // a card is present, the entry mode is read from the stats. If not,
                    // PresentCard offers the reader's availableAccessibilityModes.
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
                    // Approved is entered from this message only when isPayPalTransaction() is
                    // true. Otherwise the state stays Authorizing until ApprovedMessage or
                    // Completing arrives.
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
                    CardInfo(state.payload.cardHolderName(), state.payload.cardLastDigits, state.payload.cardType),
                    state.merchantInfo,
                    current.reader,
                )

                is TransactionReaderStates.RemoveCard -> when {
                    // RemoveCard is entered only while the stats report CardInserted. For any
                    // other presence state the flow stays in Authorizing and waits for Completing,
                    // so the payload carried by this message is not kept.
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

}
