package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

// Reduce functions that compute the next transaction state for each current state and action.
internal class TransactionImpl(private val state: com.torlatro.sdk.commons.state.State<Transaction.State>) : Transaction {
    /**
     * Handles actions while the transaction is still initializing. Connection and pairing actions
     * leave the state unchanged. Any action not listed here throws IllegalTransitionException.
     */
    private fun reduce(current: Transaction.State.Initializing, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.NotInitialized -> current
            is Transaction.Action.AvailableReaders -> current
            is Transaction.Action.ReaderConnectionAvailable -> current
            is Transaction.Action.BluetoothDisabled -> current
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.UpdateReaderState -> {
                // Only a reader update or Cancel can move the transaction on. Reader states not
                // matched below leave it in Initializing.
                return when (val readerState = action.state) {
                    is ReaderState.Disconnected -> {
                        // Losing the reader before the transaction starts sends it back to
                        // reservation with an empty set. The transaction info and the reader are
                        // kept.
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.FallingInSleep -> {
                        // A reader that is falling asleep is handled like a disconnect. It is
                        // reserved again rather than woken.
                        Transaction.State.ReservingReader(
                            current.info,
                            current.readerInfo,
                            emptySet(),
                            current.reader
                        )
                    }
                    is ReaderState.Sleeping -> {
                        // An already sleeping reader goes to WakingUpReader instead of being
                        // reserved again.
                        Transaction.State.WakingUpReader(current.info, current.readerInfo, current.reader)
                    }
                    is TransactionReaderStates.Declined -> Transaction.State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        readerState.reason,
                        current.readerOrNull()
                    )
                    is TransactionReaderStates.Preparing -> {
                        // The card may already be on the reader when Preparing first arrives. If
                        // so, presenting is skipped and the entry mode is taken from the reader
                        // stats.
                        if (readerState.stats.cardPresenceState.isCardPresented) {
                            Transaction.State.CardPresented(
                                current.info,
                                current.readerInfo,
                                readerState.stats.toCardEntryMode(),
                                current.reader
                            )
                        } else {
                            // Accessibility modes are read from the reader here. Later PresentCard
                            // updates reuse this set instead of asking again.
                            Transaction.State.PresentCard(
                                current.info,
                                current.readerInfo,
                                current.reader.getAvailableAccessibilityModes(),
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
     * Waiting for the card. A Preparing update can replace the transaction info. A PinEntrance
     * update always records the entry mode as Contactless, with the flag set to false.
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
                        // Card presence takes priority over a changed transaction info.
                        if (readerState.stats.cardPresenceState.isCardPresented) {
                            Transaction.State.CardPresented(
                                current.info,
                                current.readerInfo,
                                readerState.stats.toCardEntryMode(),
                                current.reader
                            )
                        } else if (readerState.transaction !== current.info) {
                            // The check above uses reference inequality (!==), so any different
                            // info instance replaces the current one, even if it is equal. The
                            // accessibility modes already held are carried over.
                            Transaction.State.PresentCard(
                                readerState.transaction,
                                current.readerInfo,
                                current.availableAccessibilityModes,
                                current.reader
                            )
                        } else {
                            // When the update carries the same info instance, the same state
                            // object is returned.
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
     * A mode has been chosen and the reader is being set up for it. Cancel and
     * SelectAccessibilityMode are ignored here. NotInitialized and AvailableReaders are not
     * listed, so they throw IllegalTransitionException.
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
                    // The reader supplies the configurations available for the chosen mode, and
                    // they are passed on to AccessibilityConfiguration.
                    Transaction.State.AccessibilityConfiguration(
                        current.info,
                        current.readerInfo,
                        readerState.mode,
                        readerState.configs,
                        current.reader
                    )
                }
                is TransactionReaderStates.Preparing -> {
                    // The reader can fall back to Preparing without a configuration step. In that
                    // case this follows the same card presence and info identity rules as
                    // PresentCard.
                    if (readerState.stats.cardPresenceState.isCardPresented) {
                        Transaction.State.CardPresented(
                            current.info,
                            current.readerInfo,
                            readerState.stats.toCardEntryMode(),
                            current.reader
                        )
                    } else if (readerState.transaction !== current.info) {
                        // No mode set is carried in this state, so it is read from the reader
                        // again.
                        Transaction.State.PresentCard(
                            readerState.transaction,
                            current.readerInfo,
                            current.reader.getAvailableAccessibilityModes(),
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
                    // The reader can ask for gratuity directly from this state. The chosen mode is
                    // stored in the info with HighContrastWhiteOnBlue as its contrast setting,
                    // whatever mode was picked.
                    Transaction.State.WaitingForGratuity(
                        current.info.mutate(current.accessibilityMode, HighContrastModeType.HighContrastWhiteOnBlue),
                        current.readerInfo,
                        readerState.requestType,
                        readerState.maxPercentage,
                        readerState.allowCents,
                        current.reader,
                        current.reader.getAvailableAccessibilityModes()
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
     * The user is choosing a configuration for the selected mode. Only ConfigureAccessibilityMode,
     * CancelAccessibilityConfiguration and Cancel move the state on, apart from reader loss, sleep
     * or decline. NotInitialized and AvailableReaders throw IllegalTransitionException.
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
     * A configuration has been sent to the reader. The state stays here until the reader reports
     * TransactionStarted, the reader is lost or sleeps, or the payment is declined or cancelled.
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
                        // This when has no else branch, so it must list every
                        // AccessibilityModeType. Adding a mode will not compile until a branch is
                        // added here.
                        val accessibilityConfig = when (state.accessibilityMode) {
                            // Speech has no contrast choice of its own, so HighContrastWhiteOnBlue
                            // is stored as the contrast setting.
                            AccessibilityModeType.Speech -> state.info.mutate(
                                state.accessibilityMode,
                                HighContrastModeType.HighContrastWhiteOnBlue
                            )
                            // For HighContrast the chosen configuration must be a
                            // HighContrastModeType. Any other value makes the cast throw
                            // ClassCastException.
                            AccessibilityModeType.HighContrast -> state.info.mutate(
                                state.accessibilityMode,
                                state.accessibilityConfiguration as HighContrastModeType
                            )
                        }
                        // Gratuity is decided only after the accessibility settings are written
                        // into the info. This is because maybeRequestGratuity works on the updated
                        // info and depends on the reader model.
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
     * Backing out of accessibility setup. The transaction continues without a mode once the reader
     * reports TransactionStarted.
     */
    private fun reduce(current: Transaction.State.CancelingAccessibilityMode, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.ReaderConnectionAvailable -> current
            is Transaction.Action.NotInitialized -> current
            is Transaction.Action.AvailableReaders -> current
            is Transaction.Action.BluetoothDisabled -> current
            is Transaction.Action.DirectPair -> current
            is Transaction.Action.UpdateReaderState -> {
                // Unlike ConfiguringAccessibilityMode, a Declined update is not handled here. It
                // falls to the else branch and leaves the state unchanged.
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
}
