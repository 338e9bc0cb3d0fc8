/*
 * Turns payment transaction states into accessibility output: it decides when a speech or
 * high-contrast mode is switched on or off through the delegate, and which spoken message is sent.
 * Updates to the transaction list and changes to single transactions both arrive as actions on the
 * events loop. A reducer chosen by the current State handles each action, and the old and new
 * states then reach mutate. mutate moves the per-transaction observer between transactions and
 * makes the delegate calls. Messages are SSML built from string resources, with amounts written
 * out using the plural rules of the default locale. Within this class, actions only start flowing
 * after inject registers the first observer.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.content.Context
import android.icu.text.PluralRules
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.Action
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.Action.TransactionChanged
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.Action.TransactionsChanged
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.State
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.State.Initial
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.State.Initializing
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.State.NotActive
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.State.Silence
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.State.Speaking
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.Step
import com.torlatro.sdk.feature.cardreader.payment.accessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import java.util.Locale
import kotlin.math.pow

/**
 * Keeps a single State value and only talks to the outside through the delegate; context is used
 * only to read string resources.
 */
internal class PaymentsAccessibilityManagerImpl(
    private val context: Context,
    override val delegate: PaymentsAccessibilityDelegate,
    private val eventsLoop: EventsLoop
) : PaymentsAccessibilityManager {
    /**
     * mutate is the callback given to the state holder and receives the previous and the new
     * State. That is where observer bookkeeping and every delegate side effect happen, so the
     * reduce functions stay free of side effects.
     */
    private val state = MutableState.create<State>(State.Initial, this::mutate)

    /**
     * Maps the manager state to a TransactionsChanged action. Empty becomes two empty lists, so
     * reducers treat it like a manager with no active transactions. Only the active list is used
     * by the reducers; the finished list is carried along unused.
     */
    private val transactionsObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(value: TransactionsManager.State) {
            when (value) {
                is TransactionsManager.State.Empty -> action(
                    Action.TransactionsChanged(
                        listOf(),
                        listOf()
                    )
                )
                is TransactionsManager.State.HasTransaction -> action(
                    Action.TransactionsChanged(
                        value.active,
                        value.finished
                    )
                )
            }
        }
    }

    /**
     * One shared observer for every active transaction. The action carries only the new
     * Transaction.State and not which transaction sent it, so with several active transactions the
     * last reported state decides the result.
     */
    private val transactionObserver = object : StateObserver<Transaction.State> {
        override fun onNext(value: Transaction.State) {
            action(Action.TransactionChanged(value))
        }

    }

    /**
     * Entry point that starts the flow; all observer callbacks are delivered on eventsLoop, which
     * serialises them with the state updates they trigger.
     */
    override fun inject(transactions: TransactionsManager) {
        transactions.state.addObserver(transactionsObserver, eventsLoop)
    }

    /**
     * Runs the side effects of a transition in two phases: first it diffs the transaction lists to
     * attach or detach transactionObserver, then it decides whether to set or clear the
     * accessibility mode and whether to speak.
     */
    internal fun mutate(
        old: State,
        next: State
    ) {
        // Leaving Initial is treated as the first transition, so Initial to NotActive does not
        // clear a mode that was never set.
        val firstTraversal = old is State.Initial

        val oldTransactions = when (old) {
            is State.Initial -> listOf()
            is State.NotActive -> old.transactions
            is State.Silence -> old.transactions
            is State.Speaking -> old.transactions
            is State.Initializing -> old.transactions
        }

        val newTransactions = when (next) {
            is State.Initial -> listOf()
            is State.NotActive -> next.transactions
            is State.Silence -> next.transactions
            is State.Speaking -> next.transactions
            is State.Initializing -> next.transactions
        }

        // Transactions that dropped out of the list stop reporting; without this, finished
        // transactions would keep sending TransactionChanged actions.
        oldTransactions
            .filterNot { newTransactions.contains(it) }
            .forEach {
                it.state.removeObserver(transactionObserver)
            }

        // Only newly listed transactions are subscribed, so a transaction present in both lists is
        // never observed twice.
        newTransactions
            .filterNot { oldTransactions.contains(it) }
            .forEach { it.state.addObserver(transactionObserver, eventsLoop) }

        // no transactions in progress
        if (next is State.NotActive && old !is State.NotActive && !firstTraversal) {
            // Passing null for both the mode and the config turns accessibility off when the last
            // accessible state ends. NotActive to NotActive does not enter this branch and makes
            // no call.
            delegate.setAccessibilityMode(null, null)
        } else
        // single transaction in progress
            when (next) {
                is State.Silence -> {
                    // The mode is set only when entering from a state without an active mode.
                    // Speaking to Silence keeps the mode already set and says nothing new.
                    if (old is State.NotActive || old is State.Initializing) {
                        delegate.setAccessibilityMode(next.mode, next.config)
                    }
                }
                is State.Speaking -> {
                    // Moving between Silence and Speaking keeps the mode already set; any other
                    // previous state switches it on first, before the first message.
                    val alreadyPlaying = old is State.Speaking || old is State.Silence

                    if (!alreadyPlaying) {
                        delegate.setAccessibilityMode(next.mode, next.config)
                    }

                    // Messages are compared as text because getMessage returns a new StringBuilder
                    // each time. For example, a TransactionsChanged action that keeps the same
                    // Speaking message leaves the text unchanged, so it is not spoken again.
                    if (old !is State.Speaking || old.message.toString() != next.message.toString()) {
                        delegate.say(next.messageId, next.message)
                    }
                }
                else -> Unit
            }
    }

    /**
     * Reduces the action against the current value inside the update and logs the transition;
     * mutate then sees the pair.
     */
    private fun action(action: Action) = state.update { current ->
        reduce(current, action).also {
            Log.get("PaymentsAccessibilityManager")
                .d("State: $current -> $it: Action: $action")
        }
    }

    /**
     * Builds the spoken amount as SSML cardinals with plural-correct currency words. It returns
     * null when the currency has no entry in CURRENCY_FORMS or a plural category has no resource.
     * A zero amount produces an empty major/minor text.
     */
    private fun formatAmountText(info: TransactionInfo): CharSequence? {
        // Number of minor units per major unit. For example, 2 fraction digits give 100, while 0
        // digits give 1, so the minor part is always 0 and only the major part is spoken.
        val factor = 10.0.pow(info.currency.defaultFractionDigits.toDouble()).toInt()
        val factorInt = factor.toLong()

        // With factor 100, an amount of 1234 splits into major 12 and minor 34.
        val amount = amount(info)
        val majorAmount = amount / factorInt
        val minorAmount = amount(info) % factorInt

        val sb = StringBuilder()

        val rules = PluralRules.forLocale(Locale.getDefault())

        // The pair holds plural-category-to-resource maps: the first is for the major unit and the
        // second for the minor unit.
        val forms = CURRENCY_FORMS[info.currency] ?: return null

        if (majorAmount > 0) {
            // PluralRules.select returns the category keyword, such as "one" or "other", for that
            // count, which picks the resource for the matching grammatical form.
            val form = forms.first[rules.select(majorAmount.toDouble())] ?: return null

            // The major number goes through delegate.formatNumber, while the minor numbers below
            // are inserted as plain digits.
            val say = "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(majorAmount)}</say-as>"

            sb.append(context.getString(form, say))
        }

        if (minorAmount > 0) {
            val form = forms.second[rules.select(minorAmount.toDouble())] ?: return null

            val say = "<say-as interpret-as=\"cardinal\">$minorAmount</say-as>"

            sb.append(" ").append(context.getString(form, say))
        }

        val totalNoTipSb = StringBuilder()
        val tipSb = StringBuilder()

        // Only a positive Value gratuity changes the sentence; every other case falls through to
        // the plain total message.
        when (val gratuity = info.gratuity) {
            is GratuityInfo.Value -> {
                if (gratuity.amount > 0) {
                    // split the amount without the tip, so a smaller minor part of the total borrows from the major part
                    val totalNoTip = amount(info) - gratuity.amount
                    val totalMajorNoTip = totalNoTip / factor
                    val totalMinorNoTip = totalNoTip % factor

                    if (totalMajorNoTip > 0) {
                        val form =
                            forms.first[rules.select(totalMajorNoTip.toDouble())] ?: return null

                        val say =
                            "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(totalMajorNoTip)}</say-as>"

                        totalNoTipSb.append(context.getString(form, say))
                    }

                    if (totalMinorNoTip > 0) {
                        val form =
                            forms.second[rules.select(totalMinorNoTip.toDouble())] ?: return null

                        val say =
                            "<say-as interpret-as=\"cardinal\">$totalMinorNoTip</say-as>"

                        totalNoTipSb.append(" ").append(context.getString(form, say))
                    }

                    // The tip is split the same way; a part that is zero is left out of the text.
                    val tipMajor = gratuity.amount / factor
                    val tipMinor = gratuity.amount % factor

                    if (tipMajor > 0) {
                        val form = forms.first[rules.select(tipMajor.toDouble())] ?: return null

                        val say = "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(tipMajor)}</say-as>"

                        tipSb.append(context.getString(form, say))
                    }

                    if (tipMinor > 0) {
                        val form = forms.second[rules.select(tipMinor.toDouble())] ?: return null

                        val say = "<say-as interpret-as=\"cardinal\">$tipMinor</say-as>"

                        tipSb.append(" ").append(context.getString(form, say))
                    }

                    // The with-tip resource gets three arguments in this order: the full total,
                    // the total without the tip, and the tip.
                    return context.getString(
                        R.string.speech_payment_total_amount_with_tip,
                        sb.toString(),
                        totalNoTipSb.toString(),
                        tipSb.toString()
                    )
                }
            }
            else -> Unit
        }

        // Reached when there is no positive Value gratuity.
        return context.getString(R.string.speech_payment_total_amount, sb.toString())
    }

    /**
     * Looks up the resource for the step and wraps it in a speak element. It returns the resource
     * id as the message id together with the SSML text, or null when the step is null or has no
     * resource in the given table, which toState turns into Silence.
     */
    private fun getMessage(
        state: Transaction.State,
        step: Step?,
        messages: Map<Step, Int>,
    ): Pair<Long, CharSequence>? {
        val messageId = messages[step] ?: return null

        var message: String = context.getString(messageId)

        val sb = StringBuilder()

        // The whole message, including any amount prefix, must sit inside one speak element for
        // the SSML to be valid.
        sb.append("<speak>")

        // this is a special case
        if (step == Step.WaitingForCard && state is Transaction.State.PresentCard) {
            // If the amount cannot be formatted, the prompt is spoken without it instead of
            // dropping the message.
            val prefix = formatAmountText(state.info)

            // add amount prefix
            if (prefix != null) {
                sb.append(prefix)
                sb.append(" ")
            }
        }

        // For the tipping step the amount is passed as a format argument to the same resource
        // rather than being put in front of it.
        if (step == Step.SelectPercentageTipping && state is Transaction.State.WaitingForGratuity) {
            val value = formatAmountText(state.info)

            if (value != null) {
                // If formatting returns null, the string read earlier without arguments is used.
                message = context.getString(messageId, value)
            }
        }

        // The closing tag is added last, after any prefix and the message.
        sb.append(message + "</speak>")

        Log.get("PaymentsAccessibilityManager").d("Playing: $sb")

        // The StringBuilder itself is returned as the CharSequence, so callers compare its
        // toString, as mutate does.
        return Pair(messageId.toLong(), sb)
    }

    /**
     * From Initial, TransactionChanged is ignored because no transaction is being observed yet.
     * Any non-empty active list moves to Initializing.
     */
    private fun reduce(current: Initial, action: Action): State = when (action) {
        is TransactionsChanged -> when {
            action.active.isNotEmpty() -> State.Initializing(action.active)
            else -> State.NotActive(action.active)
        }
        is TransactionChanged -> current
    }

    /**
     * Initializing waits for the first transaction state; a new non-empty list restarts
     * Initializing with that list.
     */
    private fun reduce(current: Initializing, action: Action): State = when (action) {
        is TransactionsChanged -> when {
            action.active.isNotEmpty() -> State.Initializing(action.active)
            else -> State.NotActive(action.active)
        }
        is TransactionChanged -> processTransactionChange(current.transactions, action)
    }

    /**
     * Chooses the State from the accessibility mode that the changed transaction reports. Modes
     * that are not requested, only requested or missing give NotActive, while keeping the current
     * list so that those transactions stay observed.
     */
    private fun processTransactionChange(
        transactions: List<Transaction>,
        changed: TransactionChanged
    ): State {
        val mode = changed.state.toAccessibilityMode()

        return when (mode) {
            is AccessibilityMode.NotRequested,
            is AccessibilityMode.Requested,
            null -> State.NotActive(transactions)
            is AccessibilityMode.SpeechMode -> {
                // The mode's type is passed as the config, and the step comes from toStep on the
                // same transaction state.
                toState(
                    changed.state.toStep(),
                    transactions,
                    AccessibilityModeType.Speech,
                    mode.type,
                    changed.state
                )
            }
            is AccessibilityMode.HighContrast -> {
                toState(
                    changed.state.toStep(),
                    transactions,
                    AccessibilityModeType.HighContrast,
                    mode.type,
                    changed.state
                )
            }
        }
    }

    /**
     * Picks the message table for the mode and returns Speaking when a message exists for the
     * step, otherwise Silence with the same mode and config.
     */
    private fun toState(
        step: Step?,
        transactions: List<Transaction>,
        mode: AccessibilityModeType,
        config: AccessibilityModeConfig,
        state: Transaction.State
    ): State {
        val messages = when (mode) {
            AccessibilityModeType.Speech -> SPEECH_MODE_MESSAGES
            AccessibilityModeType.HighContrast -> HIGHCONTRAST_MODE_MESSAGES
        }

        val message = getMessage(state, step, messages)

        return if (message == null) {
            State.Silence(transactions, mode, config)
        } else {
            State.Speaking(transactions, mode, config, message.first, message.second)
        }
    }

    /**
     * NotActive with an empty list behaves like Initial when transactions appear. If it already
     * holds transactions whose mode was not requested, a new list keeps it NotActive until a
     * TransactionChanged arrives.
     */
    private fun reduce(current: NotActive, action: Action): State = when (action) {
        is TransactionsChanged -> when {
            current.transactions.isEmpty() && action.active.isNotEmpty() -> State.Initializing(action.active)
            else -> State.NotActive(action.active)
        }
        is TransactionChanged -> processTransactionChange(current.transactions, action)
    }

    /**
     * A list change keeps the active mode and config and only swaps the transactions; an empty
     * list ends accessibility.
     */
    private fun reduce(current: Silence, action: Action): State = when (action) {
        is TransactionsChanged -> when {
            action.active.isNotEmpty() -> State.Silence(
                action.active,
                current.mode,
                current.config
            )
            else -> State.NotActive(action.active)
        }
        is TransactionChanged -> processTransactionChange(current.transactions, action)
    }

    /**
     * The current message id and text are kept so that mutate sees the same text and does not
     * speak it again after a list change.
     */
    private fun reduce(current: Speaking, action: Action): State = when (action) {
        is TransactionsChanged -> when {
            action.active.isNotEmpty() -> Speaking(
                action.active,
                current.mode,
                current.config,
                current.messageId,
                current.message
            )
            else -> State.NotActive(action.active)
        }
        is TransactionChanged -> processTransactionChange(current.transactions, action)
    }

    /**
     * Sends the action to the reducer for the exact current state type; the when statement covers
     * all five states.
     */
    internal fun reduce(current: State, action: Action): State = when (current) {
        is Initial -> reduce(current, action)
        is Initializing -> reduce(current, action)
        is NotActive -> reduce(current, action)
        is Silence -> reduce(current, action)
        is Speaking -> reduce(current, action)
    }

    /**
     * Only the Transaction Initial state has no info and yields null; every other state reads the
     * mode from its info.
     */
    internal fun Transaction.State.toAccessibilityMode(): AccessibilityMode? = when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.Preparing -> accessibilityMode(info)
        is Transaction.State.BluetoothDisabled -> accessibilityMode(info)
        is Transaction.State.ReservingReader -> accessibilityMode(info)
        is Transaction.State.LoadingPaymentInfo -> accessibilityMode(info)
        is Transaction.State.LoadingReaders -> accessibilityMode(info)
        is Transaction.State.SelectReader -> accessibilityMode(info)
        is Transaction.State.AccessibilityConfiguration -> accessibilityMode(info)
        is Transaction.State.PreparingAccessibilityConfiguration -> accessibilityMode(info)
        is Transaction.State.ApprovedScreenDisplaying -> accessibilityMode(info)
        is Transaction.State.ApprovedScreenDisplayed -> accessibilityMode(info)
        is Transaction.State.Approved -> accessibilityMode(info)
        is Transaction.State.Authorizing -> accessibilityMode(info)
        is Transaction.State.Canceling -> accessibilityMode(info)
        is Transaction.State.CancelingAccessibilityMode -> accessibilityMode(info)
        is Transaction.State.CardPresented -> accessibilityMode(info)
        is Transaction.State.SelectInstallment -> accessibilityMode(info)
        is Transaction.State.SelectingInstallment -> accessibilityMode(info)
        is Transaction.State.Completed -> accessibilityMode(info)
        is Transaction.State.ConfiguringAccessibilityMode -> accessibilityMode(info)
        is Transaction.State.SelectingGratuity -> accessibilityMode(info)
        is Transaction.State.WaitingForGratuity -> accessibilityMode(info)
        is Transaction.State.Failed -> accessibilityMode(info)
        is Transaction.State.Initializing -> accessibilityMode(info)
        is Transaction.State.NoReaderAvailable -> accessibilityMode(info)
        is Transaction.State.PaymentAppList -> accessibilityMode(info)
        is Transaction.State.PinEntrance -> accessibilityMode(info)
        is Transaction.State.PresentCard -> accessibilityMode(info)
        is Transaction.State.ReaderRebooting -> accessibilityMode(info)
        is Transaction.State.ReaderUpdating -> accessibilityMode(info)
        is Transaction.State.RemoveCard -> accessibilityMode(info)
        is Transaction.State.RequireSignature -> accessibilityMode(info)
        is Transaction.State.SelectingPaymentApp -> accessibilityMode(info)
        is Transaction.State.UpdateFailed -> accessibilityMode(info)
        is Transaction.State.UploadingSignature -> accessibilityMode(info)
        is Transaction.State.GratuityNotSupported -> accessibilityMode(info)
        is Transaction.State.WaitingReaderConnected -> accessibilityMode(info)
        is Transaction.State.WaitingReaderTurnedOn -> accessibilityMode(info)
        is Transaction.State.WakingUpReader -> accessibilityMode(info)
        is Transaction.State.WrongGratuityValue -> accessibilityMode(info)
        is Transaction.State.WrongPinEntered -> accessibilityMode(info)
        is Transaction.State.CompletingFailedTransaction -> accessibilityMode(info)
        is Transaction.State.CancelingGratuity -> accessibilityMode(info)
    }

    /**
     * Chooses the prompt for a transaction state; null means no message, which leads to Silence
     * while the mode stays on. States handled in the first group are the setup phases before card
     * interaction.
     */
    internal fun Transaction.State.toStep(): Step? =
        when (this) {
            // show no messages in initial phases of payment
            is Transaction.State.Initial,
            is Transaction.State.Preparing,
            is Transaction.State.BluetoothDisabled,
            is Transaction.State.ReservingReader,
            is Transaction.State.LoadingPaymentInfo,
            is Transaction.State.LoadingReaders,
            is Transaction.State.SelectReader,
            is Transaction.State.AccessibilityConfiguration,
            is Transaction.State.PreparingAccessibilityConfiguration -> null

            is Transaction.State.ApprovedScreenDisplaying,
            is Transaction.State.ApprovedScreenDisplayed -> null

            is Transaction.State.Approved -> {
                // Chip approvals give no approval prompt; other entry modes announce approval,
                // with the tip variant when the gratuity is positive.
                if (cardEntryMode == CardEntryMode.Chip) {
                    null
                } else {
                    // A missing or non-Value gratuity counts as 0, which gives the plain Approved
                    // step.
                    val amount = (info.gratuity as? GratuityInfo.Value)?.amount ?: 0

                    if (amount > 0) {
                        Step.ApprovedWithTip
                    } else {
                        Step.Approved
                    }
                }
            }

            is Transaction.State.Authorizing -> {
                // A canceled transaction gets no prompt while it is still reported as authorizing.
                if (info.isCanceled) {
                    null
                } else {
                    Step.Authorizing
                }
            }

            is Transaction.State.Canceling -> null
            is Transaction.State.CancelingAccessibilityMode -> null
            is Transaction.State.CardPresented -> {
                // Only contactless reads are announced when the card is presented.
                if (cardEntryMode == CardEntryMode.Contactless) {
                    Step.CardRead
                } else {
                    null
                }
            }
            is Transaction.State.SelectInstallment -> null
            is Transaction.State.SelectingInstallment -> null
            is Transaction.State.Completed -> null
            is Transaction.State.ConfiguringAccessibilityMode -> null
            is Transaction.State.SelectingGratuity -> null
            is Transaction.State.Failed -> {
                // The failure reason chooses between a canceled and a declined prompt; any reason
                // not listed below counts as declined.
                when (val info = reason) {
                    is TransactionFailureReason.BackendError -> {
                        // A backend error counts as canceled only when its code is exactly
                        // "USER_CANCEL"; any other code is declined.
                        when (info.error) {
                            "USER_CANCEL" -> Step.Canceled
                            else -> Step.Declined
                        }
                    }
                    is TransactionFailureReason.CanceledByBackend,
                    is TransactionFailureReason.CanceledByReader,
                    is TransactionFailureReason.CanceledByUser,
                    is TransactionFailureReason.PinEntranceCanceled,
                    is TransactionFailureReason.EmptyResponse,
                    is TransactionFailureReason.EmptyPayload,
                    is TransactionFailureReason.NetworkError,
                    is TransactionFailureReason.SignatureCanceled,
                    is TransactionFailureReason.SignatureTimeout -> Step.Canceled
                    else -> Step.Declined
                }
            }
            is Transaction.State.Initializing -> null
            is Transaction.State.NoReaderAvailable -> null
            is Transaction.State.PaymentAppList -> Step.SelectApp
            is Transaction.State.PinEntrance -> null
            is Transaction.State.PresentCard -> {
                // A canceled transaction gets no card prompt. Otherwise the entry status chooses
                // the prompt, and WaitingForCard is the step that getMessage prefixes with the
                // amount.
                if (info.isCanceled) {
                    null
                } else {
                    when (info.cardEntryStatus) {
                        CardEntryStatus.None -> Step.WaitingForCard
                        CardEntryStatus.TryAnotherCard -> Step.TryAnotherCard
                        CardEntryStatus.PresentChip -> Step.PresentChip
                        // An SCA challenge uses the same prompt as a chip request.
                        CardEntryStatus.ScaChallenge -> Step.PresentChip
                        CardEntryStatus.OnDeviceCVMRequired -> Step.ConfirmOnDevice
                    }
                }
            }
            is Transaction.State.ReaderRebooting -> null
            is Transaction.State.ReaderUpdating -> null
            is Transaction.State.RemoveCard -> Step.RemoveCard
            is Transaction.State.RequireSignature -> {
                // The signature prompt differs between chip and non-chip entry.
                if (cardEntryMode == CardEntryMode.Chip) {
                    Step.SignatureChip
                } else {
                    Step.SignatureNoChip
                }
            }
            is Transaction.State.SelectingPaymentApp -> null
            is Transaction.State.UpdateFailed -> null
            is Transaction.State.UploadingSignature -> null
            is Transaction.State.GratuityNotSupported -> null
            is Transaction.State.WaitingReaderConnected -> null
            is Transaction.State.WaitingReaderTurnedOn -> null
            is Transaction.State.WakingUpReader -> null
            is Transaction.State.WrongGratuityValue -> null

            is Transaction.State.WaitingForGratuity -> Step.SelectPercentageTipping

            is Transaction.State.WrongPinEntered -> {
                // The final PIN attempt gets its own warning instead of the generic wrong PIN
                // message.
                if (lastAttempt) {
                    Step.LastPinAttempt
                } else {
                    Step.WrongPin
                }
            }

            is Transaction.State.CompletingFailedTransaction -> null

            is Transaction.State.CancelingGratuity -> null
        }?.also { step ->
            Log.get("PaymentsAccessibilityManager").d("State $this -> Step $step")
        }
}
