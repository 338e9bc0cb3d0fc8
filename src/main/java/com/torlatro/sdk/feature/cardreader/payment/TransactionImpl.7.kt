package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Drives one card payment through a StateMachine. Each State has its own reduce overload, and
 * every `when` lists all actions and reader states with no else branch. Adding a new action or
 * reader state therefore fails to compile until each state decides to move, stay or throw.
 */
internal class TransactionImpl constructor(
    override val info: TransactionInfo,
    private val readerController: ReaderController,
    private val dateTimeProvider: DateTimeProvider,
    private val scheduler: Scheduler,
    errorHandler: ErrorHandler,
    private val translations: Translations,
) : Transaction {
    /**
     * The machine starts in State.Init with the reader's supported payment methods. Its error
     * handler is tagged with the transaction id, so errors from this machine can be traced to one
     * transaction.
     */
    private val stateMachine: StateMachine<State, Action, Effect> = StateMachine(
        State.Init(info, readerController.supportedPaymentMethods),
        makeReducer(),
        this::makeExecutor,
        scheduler,
        errorHandler.withSentryLogging("transaction ${info.id}")
    )
    /**
     * Read-only view of the state machine's current state; callers change it only by dispatching
     * actions.
     */
    override val state: com.torlatro.sdk.commons.state.State<State> = stateMachine.state

    // One reduce overload per transaction state: maps an action to the next state,
    // or throws for an action that the state does not accept.
    private fun reduce(current: State.RequireSignature, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected, is ReaderState.FallingInSleep,
                is ReaderState.Sleeping -> State.Failed(
                    readerInfo = current.readerInfoOrNull(), transactionInfo = current.info,
                    reason = TransactionFailureReason.ReaderDisconnected(translations),
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    transactionInfo = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing, is TransactionReaderStates.RemoveCard,
                is TransactionReaderStates.ApprovedMessage,
                is TransactionReaderStates.UploadingSignature,
                is TransactionReaderStates.ServerConnecting,
                is TransactionReaderStates.Flipped,
                is TransactionReaderStates.RequireSignature,
                is TransactionReaderStates.Starting,
                is TransactionReaderStates.ContactlessLimitExceeded,
                is TransactionReaderStates.PinEntry,
                is TransactionReaderStates.UnknownCardEntryMode,
                is TransactionApprovedMessageState.ShowingApprovedMessage,
                is TransactionApprovedMessageState.ApprovedMessageShown -> current
            }
            is Action.UploadSignature -> State.UploadingSignature(
                transactionInfo = current.info,
                readerInfo = current.readerInfo,
                cardEntryMode = current.cardEntryMode,
                signature = action.signature,
                reader = current.reader,
            )
            is Action.Cancel -> State.Canceling(
                transactionInfo = current.info,
                readerInfo = current.readerInfo,
                reader = current.reader,
            )
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders -> throw IllegalTransitionException(current, action)
        }

    /**
     * The signature has already been sent, so Cancel is ignored and a second UploadSignature
     * throws. From here the reader decides the outcome: ApprovedMessage gives Approved, Completing
     * gives Completed, Declined or a disconnect gives Failed.
     */
    private fun reduce(current: State.UploadingSignature, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Disconnected, is ReaderState.FallingInSleep,
                is ReaderState.Sleeping -> State.Failed(
                    readerInfo = current.readerInfoOrNull(), transactionInfo = current.info,
                    reason = TransactionFailureReason.ReaderDisconnected(translations),
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    transactionInfo = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.ApprovedMessage -> State.Approved(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = action.state.payload.toResult(),
                    payload = action.state.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    // RemoveCard is entered only while the reader reports the card as still
                    // inserted. Otherwise the state stays as it is and waits for Completing. The
                    // new state takes the payload from the reader action, not from the current
                    // state.
                    State.RemoveCard(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
                is TransactionReaderStates.Completing -> State.Completed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = action.state.payload.toResult(),
                    payload = action.state.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.Flipped,
                is TransactionReaderStates.PinEntry,
                is TransactionReaderStates.ServerConnecting,
                is TransactionReaderStates.Starting,
                is TransactionReaderStates.ContactlessLimitExceeded,
                is TransactionReaderStates.UploadingSignature,
                is TransactionReaderStates.RequireSignature,
                is TransactionReaderStates.UnknownCardEntryMode,
                is TransactionApprovedMessageState.ShowingApprovedMessage,
                is TransactionApprovedMessageState.ApprovedMessageShown ->
                    current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * After approval, a reader that disconnects or falls asleep does not fail the transaction. It
     * completes with the approved payload, marked with READER_DISCONNECTED. Only a Declined from
     * the reader can still turn it into Failed. A Cancel is ignored from here on.
     */
    private fun reduce(current: State.Approved, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    // The error must be set on the payload before State.Completed is built just
                    // below, because result is computed there from this same payload with
                    // toResult(). If the two steps swap, the result loses the reader-disconnected
                    // mark. The change is made in place, so the payload passed on is the one that
                    // was marked.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    // Unlike ApprovedScreenDisplaying and ApprovedScreenDisplayed, which pass on
                    // the stored result, this recomputes the result from the payload. That way it
                    // picks up the post-online-auth error set just above.
                    State.Completed(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    transactionInfo = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionApprovedMessageState.ShowingApprovedMessage -> State.ApprovedScreenDisplaying(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.result,
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionApprovedMessageState.ApprovedMessageShown -> State.ApprovedScreenDisplayed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.result,
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    // Same rule as in UploadingSignature: move to RemoveCard only if the card is
                    // still inserted. The payload comes from the reader action, replacing the one
                    // stored in Approved.
                    State.RemoveCard(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
                is TransactionReaderStates.Flipped,
                is TransactionReaderStates.RequireSignature,
                is TransactionReaderStates.Starting,
                is TransactionReaderStates.ServerConnecting,
                is TransactionReaderStates.PinEntry,
                is TransactionReaderStates.ContactlessLimitExceeded,
                is TransactionReaderStates.UploadingSignature,
                is TransactionReaderStates.UnknownCardEntryMode,
                is TransactionReaderStates.ApprovedMessage,
                -> current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * The approved screen is on its way in. A repeated ShowingApprovedMessage is ignored, and only
     * ApprovedMessageShown moves on. A disconnect still completes the transaction as approved,
     * with the error set on the payload first.
     */
    private fun reduce(current: State.ApprovedScreenDisplaying, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    // Built after setPostOnlineAuthError, so that the result from toResult()
                    // includes the error.
                    State.Completed(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    transactionInfo = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionApprovedMessageState.ApprovedMessageShown -> State.ApprovedScreenDisplayed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.result,
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.Flipped,
                is TransactionReaderStates.RequireSignature,
                is TransactionReaderStates.Starting,
                is TransactionReaderStates.ServerConnecting,
                is TransactionReaderStates.PinEntry,
                is TransactionReaderStates.ContactlessLimitExceeded,
                is TransactionReaderStates.UploadingSignature,
                is TransactionReaderStates.UnknownCardEntryMode,
                is TransactionReaderStates.ApprovedMessage,
                is TransactionApprovedMessageState.ShowingApprovedMessage,
                ->
                    current
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    State.RemoveCard(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * The approved screen has been shown. Further approved-message events are ignored, and only
     * Completing, RemoveCard with the card inserted, Declined or a disconnect lead anywhere.
     */
    private fun reduce(current: State.ApprovedScreenDisplayed, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    // Built after setPostOnlineAuthError, so that the result from toResult()
                    // includes the error.
                    State.Completed(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    transactionInfo = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.Flipped,
                is TransactionReaderStates.RequireSignature,
                is TransactionReaderStates.Starting,
                is TransactionReaderStates.ServerConnecting,
                is TransactionReaderStates.PinEntry,
                is TransactionReaderStates.ContactlessLimitExceeded,
                is TransactionReaderStates.UploadingSignature,
                is TransactionReaderStates.UnknownCardEntryMode,
                is TransactionReaderStates.ApprovedMessage,
                is TransactionApprovedMessageState.ShowingApprovedMessage,
                is TransactionApprovedMessageState.ApprovedMessageShown,
                -> current
                is TransactionReaderStates.RemoveCard -> if (action.state.stats.cardPresenceState == CardPresenceState.CardInserted)
                    State.RemoveCard(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        payload = action.state.payload,
                        reader = current.reader,
                    ) else current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waiting for the card to be taken out. Repeated RemoveCard events keep this state. Completing
     * or a disconnect ends in Completed, keeping the payload stored here.
     */
    private fun reduce(current: State.RemoveCard, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected -> {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    // Built after setPostOnlineAuthError, so that the result from toResult()
                    // includes the error.
                    State.Completed(
                        transactionInfo = current.info,
                        readerInfo = current.readerInfo,
                        cardEntryMode = current.cardEntryMode,
                        result = current.payload.toResult(),
                        payload = current.payload,
                        reader = current.reader,
                    )
                }
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    transactionInfo = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = current.cardEntryMode,
                    result = current.payload.toResult(),
                    payload = current.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.Starting, is TransactionReaderStates.RequireSignature,
                is TransactionReaderStates.Flipped, is TransactionReaderStates.RemoveCard,
                is TransactionReaderStates.PinEntry,
                is TransactionReaderStates.ServerConnecting,
                is TransactionReaderStates.ContactlessLimitExceeded,
                is TransactionReaderStates.UploadingSignature,
                is TransactionReaderStates.ApprovedMessage,
                is TransactionReaderStates.UnknownCardEntryMode,
                is TransactionApprovedMessageState.ShowingApprovedMessage,
                is TransactionApprovedMessageState.ApprovedMessageShown,
                -> current
            }
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * A disconnect or sleep while canceling is reported as CanceledByUser, not ReaderDisconnected,
     * since the user asked to stop. The reader can still finish the payment: Completing wins over
     * the cancel and gives Completed.
     */
    private fun reduce(current: State.Canceling, action: Action): State =
        when (action) {
            is Action.UpdateReaderState -> when (action.state) {
                is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected ->
                    State.Failed(
                        readerInfo = current.readerInfoOrNull(),
                        transactionInfo = current.info,
                        reason = TransactionFailureReason.CanceledByUser(translations),
                        reader = current.readerOrNull(),
                    )
                is TransactionReaderStates.Declined -> State.Failed(
                    readerInfo = current.readerInfoOrNull(),
                    transactionInfo = current.info,
                    reason = action.state.reason,
                    reader = current.readerOrNull(),
                )
                is TransactionReaderStates.Completing -> State.Completed(
                    transactionInfo = current.info,
                    readerInfo = current.readerInfo,
                    cardEntryMode = action.state.stats.toCardEntryMode(),
                    result = action.state.payload.toResult(),
                    payload = action.state.payload,
                    reader = current.reader,
                )
                is TransactionReaderStates.RequireSignature,
                is TransactionReaderStates.Flipped,
                is TransactionReaderStates.Starting,
                is TransactionApprovedMessageState.ShowingApprovedMessage,
                is TransactionApprovedMessageState.ApprovedMessageShown,
                is TransactionReaderStates.RemoveCard,
                is TransactionReaderStates.PinEntry,
                is TransactionReaderStates.ServerConnecting,
                is TransactionReaderStates.ApprovedMessage,
                is TransactionReaderStates.ContactlessLimitExceeded,
                is TransactionReaderStates.UploadingSignature,
                is TransactionReaderStates.UnknownCardEntryMode,
                ->
                    current
            }

            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * Completed is terminal: every accepted action leaves it unchanged, so a late Cancel cannot
     * undo a finished payment. Actions that only make sense earlier in the flow throw
     * IllegalTransitionException.
     */
    private fun reduce(current: State.Completed, action: Action): State {
        return when (action) {
            // Transaction is completed and we don't care about reader connection state anymore
            is Action.UpdateReaderState,
            is Action.Cancel,
            is Action.BluetoothDisabled,
            is Action.ReaderConnectionAvailable,
            is Action.DirectPair -> current
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.CompleteFailedTransaction,
            is Action.SelectReader,
            is Action.AvailableReaders,
            is Action.UploadSignature,
            ->
                throw IllegalTransitionException(current, action)
        }
    }

    /**
     * From Failed, the only way forward is CompleteFailedTransaction, which carries over the
     * reader, reader info and failure reason. Reader and connection updates are ignored, and a new
     * request, NFC bypass or signature throws.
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
                transactionInfo = current.info,
                reason = current.reason,
                reader = current.reader,
            )
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * Terminal state after a failure. Repeated CompleteFailedTransaction and reader updates keep
     * this state, and every other action listed below throws.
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
            is Action.NfcBypassCard,
            is Action.RequestTransaction,
            is Action.ReaderConnectionAvailable,
            is Action.UploadSignature,
            -> throw IllegalTransitionException(current, action)
        }

    /**
     * Gives one fixed name per state. The `when` has no else branch, so a new State does not
     * compile until it gets a name here.
     */
    private val State.screenName: String
        get() = when (this) {
            is State.Init -> "CardReaderTransactionStart"
            is State.Canceling -> "CardReaderTransactionCanceling"
            is State.UploadingSignature -> "CardReaderTransactionUploadingSignature"
            is State.ApprovedScreenDisplaying -> "CardReaderTransactionApprovedScreenDisplaying"
            is State.ApprovedScreenDisplayed -> "CardReaderTransactionApprovedScreenDisplayed"
            is State.Failed -> "CardReaderTransactionFailed"
            is State.Completed -> "CardReaderTransactionCompleted"
            is State.Approved -> "CardReaderTransactionApproved"
            is State.RemoveCard -> "CardReaderTransactionRemoveCard"
            is State.RequireSignature -> "CardReaderTransactionRequireSignature"
            is State.CompletingFailedTransaction -> "CardReaderTransactionCompletingFailedTransaction"
        }

    /**
     * Gives one fixed name per action. The `when` has no else branch, so a new Action does not
     * compile until it gets a name here.
     */
    private val Action.actionName: String
        get() = when (this) {
            is Action.UpdateReaderState -> "CardReaderTransactionUpdateReaderState"
            is Action.RequestTransaction -> "CardReaderTransactionRequestTransaction"
            is Action.SelectReader -> "CardReaderTransactionSelectReader"
            is Action.NfcBypassCard -> "CardReaderTransactionNfcBypassCard"
            is Action.Cancel -> "CardReaderTransactionCancel"
            is Action.CompleteFailedTransaction -> "CardReaderTransactionCompleteFailedTransaction"
            is Action.AvailableReaders -> "CardReaderTransactionAvailableReaders"
            is Action.BluetoothDisabled -> "CardReaderTransactionBluetoothDisabled"
            is Action.ReaderConnectionAvailable -> "CardReaderTransactionReaderConnectionAvailable"
            is Action.DirectPair -> "CardReaderTransactionDirectPair"
            is Action.UploadSignature -> "CardReaderTransactionUploadSignature"
        }
}
