/*
 * Computes the next state of a touch-screen Datecs card reader: each private reduce overload takes
 * the current ReaderState and one kind of Action and returns either a newly built state or the
 * current one unchanged. New states copy info, stats, configuration and usually the transaction
 * from the current state, then add the data the action carries. Most transaction actions compare
 * the state's transaction id with the action's id, so an action for another transaction leaves the
 * state as it is. Accessibility requests ask the injected accessibilityConfigurator for candidate
 * configs. One or no candidate is applied at once, while several lead to a selection state that
 * ConfigureAccessibilityMode or CancelAccessibilityModeConfiguration later turns back into
 * TransactionStarted. Actions arriving in a state they do not expect either keep that state or are
 * passed to throwIfConnected.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.NoAccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

// Reducer functions that turn a ReaderState and an Action into the next ReaderState.
class DatecsReaderTouchV1(
    private val accessibilityConfigurator: (AccessibilityModeType) -> List<AccessibilityModeConfig>,
) : DatecsReader, ReaderWithAccessibilitySupport {

    /**
     * The message names both the action and the state. The type extends AssertionError, which is
     * an Error and not an Exception, so a caller's catch (e: Exception) block does not catch it.
     * Only the CompleteTransaction overload throws it, for an approved transaction that is still
     * attached to the reader.
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    /**
     * Approval is accepted only from TransactionValidated or SignatureCollected, and only when the
     * action's id matches the transaction. With a matching state but a different id, the current
     * state is returned. Every other state goes to throwIfConnected rather than being ignored,
     * unlike cancellation.
     */
    private fun reduce(current: ReaderState, approved: Action.TransactionApproved): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidated ->
                if (current.transaction.id == approved.id)
                    /**
                     * The payload comes from the action and everything else from the current
                     * state. isDetachedFromReader is carried over because the CompleteTransaction
                     * overload later uses it to choose between a detached completion and an
                     * UnexpectedActionForState.
                     */
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        approved.payload,
                        current.isDetachedFromReader,
                    )
                else
                    current

            is DatecsReader.State.SignatureCollected ->
                if (current.transaction.id == approved.id)
                    /**
                     * This constructor call repeats the one in the TransactionValidated branch
                     * argument for argument, so any change to TransactionApproved's parameters has
                     * to be made in both places.
                     */
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        approved.payload,
                        current.isDetachedFromReader,
                    )
                else
                    current

            else -> throwIfConnected(current, approved)
        }

    /**
     * Cancellation applies only when the state implements TransactionReaderStates and its
     * transaction id equals action.transactionId. Every other case, including states not listed
     * below, returns current and never throws. Where the reader has nothing running (started,
     * waiting for an installment, error already shown, selecting accessibility, has descriptors),
     * the outcome is an immediate TransactionDeclined. Once the reader's transaction is
     * initialized or choosing an app, the outcome is TransactionCanceling. States that are
     * mid-step are rebuilt as themselves with the reason filled in. PIN and signature get their
     * own canceled states.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState =
        if (current is TransactionReaderStates && current.transaction.id == transaction.transactionId)
            /**
             * Branches are tested from top to bottom, so a state that satisfies several is-checks
             * takes the first one; HasDescriptors is tested before the descriptor-carrying states
             * below it. TransactionDeclined is called positionally: TransactionStarted passes
             * transaction.showFailureMessage, three branches pass a literal true, and
             * WaitingForInstallment uses the six-argument form.
             */
            when (current) {
                is DatecsReader.State.TransactionStarted ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        transaction.showFailureMessage,
                    )

                is DatecsReader.State.ShowingWaitingForInstallmentMessage ->
                    DatecsReader.State.ShowingWaitingForInstallmentMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.options,
                        current.message,
                        transaction.reason,
                    )

                is DatecsReader.State.WaitingForInstallment ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                    )

                is DatecsReader.State.WaitingForGratuity ->
                    DatecsReader.State.CancelGratuityRequested(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.maxPercentage,
                        current.allowCents,
                        transaction.reason,
                    )

                is DatecsReader.State.ShowingGratuityErrorMessage ->
                    DatecsReader.State.ShowingGratuityErrorMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.maxPercentage,
                        current.allowCents,
                        current.error,
                        current.message,
                        transaction.reason,
                    )

                is DatecsReader.State.GratuityErrorMessageShown ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        true,
                    )

                is DatecsReader.State.SelectingAccessibilityMode ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        true,
                    )

                is DatecsReader.State.FetchDescriptorsBatch ->
                    DatecsReader.State.FetchDescriptorsCanceled(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                    )

                is DatecsReader.State.HasDescriptors ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        transaction.reason,
                        true,
                    )

                is DatecsReader.State.TransactionFetchingCardState ->
                    DatecsReader.State.TransactionFetchingCardState(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.descriptors,
                        current.context,
                        current.command,
                        transaction.reason,
                    )

                is DatecsReader.State.TransactionInitializing ->
                    DatecsReader.State.TransactionInitializing(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.descriptors,
                        current.context,
                        current.command,
                        transaction.reason,
                    )

                is DatecsReader.State.TransactionInitialized ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.TransactionMessageFromReader ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.SelectPaymentApp ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.SelectingPaymentApp ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.PaymentAppSelected ->
                    DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        transaction.reason,
                        false,
                    )

                is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.digits,
                        current.descriptors,
                        current.context,
                    )

                is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.digits,
                        current.transactionConfig,
                    )

                is DatecsReader.State.SignatureCollecting ->
                    DatecsReader.State.SignatureCanceled(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.merchantInfo,
                        current.payload,
                    )

                else -> current
            }
        else
            current

    /**
     * Handles a request to switch accessibility mode during a transaction, with the same
     * TransactionReaderStates and id guard as cancellation.
     */
    private fun reduce(current: ReaderState, mode: Action.RequestAccessibilityMode): ReaderState =
        if (current is TransactionReaderStates && current.transaction.id == mode.transactionId) {
            // The configurator maps the requested mode type to candidate configs. For example, an
            // empty list gives NoAccessibilityModeConfig, a one-item list gives that item, and a
            // two-item list gives null, which sends the flow to user selection with modes kept
            // intact.
            val modes = accessibilityConfigurator(mode.mode)
            // More than one candidate config means the user has to pick one
            val modeConfig = if (modes.size <= 1) modes.firstOrNull() ?: NoAccessibilityModeConfig else null

            // When no single config could be chosen, TransactionStarted and WaitingForGratuity
            // move straight to SelectingAccessibilityMode. TransactionInitialized,
            // TransactionMessageFromReader and SelectPaymentApp instead go to
            // TransactionStoppingToSelectAccessibilityMode, which also carries the mode and
            // candidates. Any other state keeps its value in both branches.
            when {
                // A config is available, so the same state is rebuilt with
                // transaction.mutate(mode.mode, modeConfig) and all other fields copied, and the
                // flow stays where it was. The list of states matches the selection branch, so one
                // mode is never applied in a state where a choice would be ignored.
                modeConfig != null ->
                    when (current) {
                        is DatecsReader.State.TransactionStarted ->
                            DatecsReader.State.TransactionStarted(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                            )

                        is DatecsReader.State.WaitingForGratuity ->
                            DatecsReader.State.WaitingForGratuity(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                current.command,
                            )

                        is DatecsReader.State.TransactionInitialized ->
                            DatecsReader.State.TransactionInitialized(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.descriptors,
                                current.context,
                            )

                        is DatecsReader.State.TransactionMessageFromReader ->
                            DatecsReader.State.TransactionMessageFromReader(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.message,
                                current.descriptors,
                                current.context,
                            )

                        is DatecsReader.State.SelectPaymentApp ->
                            DatecsReader.State.SelectPaymentApp(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction.mutate(mode.mode, modeConfig),
                                current.apps,
                                current.descriptors,
                                current.context,
                            )

                        else -> current
                    }

                else ->
                    when (current) {
                        is DatecsReader.State.TransactionStarted ->
                            DatecsReader.State.SelectingAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.WaitingForGratuity ->
                            DatecsReader.State.SelectingAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.TransactionInitialized ->
                            DatecsReader.State.TransactionStoppingToSelectAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.TransactionMessageFromReader ->
                            DatecsReader.State.TransactionStoppingToSelectAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        is DatecsReader.State.SelectPaymentApp ->
                            DatecsReader.State.TransactionStoppingToSelectAccessibilityMode(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                mode.mode,
                                modes,
                            )

                        else -> current
                    }
            }
        } else {
            // Reached for non-transaction states or a different transaction id; the request is
            // dropped without throwing.
            current
        }

    /**
     * Finishes a selection. It applies only from SelectingAccessibilityMode with a matching id.
     * The config is taken from the action itself, and the candidate list stored in the state is
     * not consulted. Other states or ids return current.
     */
    private fun reduce(current: ReaderState, mode: Action.ConfigureAccessibilityMode): ReaderState =
        when (current) {
            is DatecsReader.State.SelectingAccessibilityMode ->
                if (current.transaction.id == mode.transactionId)
                    // The result is always TransactionStarted, even if the selection began from
                    // WaitingForGratuity, so the flow resumes from the start of the transaction
                    // with the chosen mode applied.
                    DatecsReader.State.TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction.mutate(mode.mode, mode.modeConfig),
                    )
                else
                    current

            else -> current
        }

    /**
     * Abandons a selection under the same state and id guard as ConfigureAccessibilityMode, and
     * also returns TransactionStarted.
     */
    private fun reduce(
        current: ReaderState,
        configuration: Action.CancelAccessibilityModeConfiguration
    ): ReaderState =
        when (current) {
            is DatecsReader.State.SelectingAccessibilityMode ->
                if (current.transaction.id == configuration.transactionId)
                    // The transaction is passed through without mutate, so it keeps whatever
                    // accessibility setting it had before the selection began.
                    DatecsReader.State.TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                else
                    current

            else -> current
        }

    /**
     * Moves the reader toward Ready from Configured or WaitingForAmount, carrying the action's
     * message. While a switch in either direction is already under way, the request is ignored, so
     * a repeated or crossing request does not restart it. Ready itself is not listed here and
     * falls to throwIfConnected.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)

            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)

            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, ready)
        }

    /**
     * Mirrors SetReady: accepted from Configured or Ready and ignored during either switch.
     * WaitingForAmount itself falls to throwIfConnected.
     */
    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

            is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, amount)
        }

    /**
     * Only a completed transaction can be stopped, and the result is FetchingBatteryStats. No
     * transaction id is compared here. Note that this constructor takes configuration before
     * stats, unlike the other states built in this class.
     */
    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionCompleted -> DatecsReader.State.FetchingBatteryStats(current.info, current.configuration, current.stats)
            else -> throwIfConnected(current, transaction)
        }

    /**
     * Closes a transaction. ThankYouMessageShown and PaymentCanceledMessageShown both lead to
     * TransactionCompleted. TransactionApproved is accepted only when detached from the reader.
     * Disconnecting and Disconnected absorb the action silently, so a completion that arrives
     * after the link drops does not throw.
     */
    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.ThankYouMessageShown ->
                if (current.transaction.id == transaction.transactionId) {
                    // TransactionCompleted keeps only the transaction, so any payload or config
                    // the earlier states held is not carried forward.
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                } else {
                    // A completion for another transaction leaves the thank-you state in place.
                    current
                }

            is DatecsReader.State.PaymentCanceledMessageShown ->
                if (current.transaction.id == transaction.transactionId) {
                    // A canceled payment ends in the same TransactionCompleted state as a
                    // successful one, so later steps such as StopTransaction treat both alike.
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                } else {
                    // As with the thank-you branch, an id mismatch is ignored.
                    current
                }

            is DatecsReader.State.TransactionApproved ->
                if (current.transaction.id == transaction.transactionId) {
                    // An approved transaction still attached to the reader is expected to pass
                    // through the reader's end-of-payment messages before completing. Completing
                    // it directly throws UnexpectedActionForState instead of going through
                    // throwIfConnected, so this case throws whatever throwIfConnected would do.
                    if (current.isDetachedFromReader)
                        // Unlike TransactionCompleted, this state keeps transactionConfig and
                        // payload from the approval.
                        DatecsReader.State.TransactionCompletedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.payload,
                        )
                    else
                        throw UnexpectedActionForState(current, transaction)
                } else {
                    // A different transaction id leaves the approved state untouched, with no
                    // throw even when the transaction is attached.
                    current
                }

            is DatecsReader.State.Disconnecting -> current
            is DatecsReader.State.Disconnected -> current
            else -> throwIfConnected(current, transaction)
        }

    /**
     * A software update can start only from Configured, and the action's message is carried into
     * SwitchingToUpdating. Every other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToUpdating(current.info, current.stats, current.configuration, updating.message)
            else -> throwIfConnected(current, updating)
        }

    /**
     * Records that the updater moved from preparing to running, by replacing stats with a copy
     * whose updateStatus is InProgress. That status is built from an empty list followed by the
     * action's commands and context.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState =
        when (current) {
            // This check comes first, so any state that is not an update state ignores the action.
            // The throw branch below therefore only sees Updating states other than UpdateStarted.
            // Within UpdateStarted, a status other than Preparing returns current, so a repeated
            // action does not reset progress already under way.
            !is ReaderState.Updating -> current

            is DatecsReader.State.UpdateStarted ->
                when (current.stats.updateStatus) {
                    is DatecsSoftwareUpdater.Status.Preparing ->
                        DatecsReader.State.UpdateStarted(
                            current.info,
                            current.stats.copy(
                                updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                                    emptyList(),
                                    progress.commands,
                                    progress.context
                                )
                            ),
                            current.configuration,
                        )

                    else -> current
                }

            else -> throwIfConnected(current, progress)
        }

}
