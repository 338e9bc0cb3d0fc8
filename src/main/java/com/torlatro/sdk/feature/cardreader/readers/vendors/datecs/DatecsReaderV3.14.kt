/*
 * Computes the Datecs reader's next state from its current state and one action, with one private
 * `reduce` overload per action type. Each overload first checks the state's type and that its
 * transaction id equals the id the action carries. Only then does it build a new state, copying
 * `info`, `stats`, `configuration` and `transaction` forward and adding fields taken from the
 * action. If the type or id does not match, the state comes back unchanged, so stale actions from
 * another transaction have no effect. Read together, the overloads trace a payment from validation
 * through approval, approved and remove-card messages, card removal and a thank-you screen, plus a
 * cancellation path from each in-progress step.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.PostOnlineAuthError
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.setPostOnlineAuthError
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber

// Private reducers that compute the next reader state from the current state and an action.
class DatecsReaderV3 : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    /**
     * Holder typed to carry a `ReaderState`; the reducers below never read it and take their input
     * state as the extension receiver instead.
     */
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>

    /**
     * Picks the remove-card screen: a tipped transaction gets the "approved with tip" variant
     * first, and an untipped one goes straight to the plain message; `message.command` is stored
     * in the new state.
     */
    private fun ReaderState.reduce(message: Action.ShowRemoveCardMessage): ReaderState = when {
        // Example: with `GratuityInfo.Value` of amount 150 the first inner branch wins; a zero
        // amount, or a gratuity of any other subtype, falls back to `0L` and takes the plain
        // message branch.
        this is RemoveCardState.CardStatus && transaction.id == message.command.transactionId -> {
            when {
                // Only a gratuity with a value counts as a tip
                ((transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L -> DatecsReader.State.ShowingRemoveCardApprovedWithTip(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload,
                    command = message.command
                )

                else -> DatecsReader.State.ShowingRemoveCardMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload,
                    command = message.command
                )
            }
        }

        // After the tip variant has been shown, a second `ShowRemoveCardMessage` for the same
        // transaction moves on to the plain remove-card message, so a tipped payment passes
        // through both screens.
        this is RemoveCardState.ShownRemoveCardApprovedWithTip && transaction.id == message.command.transactionId -> {
            DatecsReader.State.ShowingRemoveCardMessage(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload,
                command = message.command
            )
        }

        else -> this
    }

    /**
     * Four distinct states all lead to `CardIsRemoved`, dropping any command or message they held
     * but keeping `transactionConfig` and `payload`; each branch checks the id on its own, so a
     * mismatch returns the state untouched rather than trying the next branch.
     */
    private fun ReaderState.reduce(card: Action.RemoveCard): ReaderState = when {
        // Card present with no message shown yet: removal can be recorded directly, skipping the
        // approved and remove-card screens.
        this is DatecsReader.State.CardPresentStatus -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        // Removal after the approved message was shown but before any remove-card screen.
        this is DatecsReader.State.ApprovedMessageShown -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        // Removal after the plain remove-card message was shown.
        this is DatecsReader.State.RemoveCardMessageShown -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        // Removal while the tip variant is the last screen shown, so the plain remove-card message
        // is skipped.
        this is DatecsReader.State.ShownRemoveCardApprovedWithTip -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        else -> this
    }

    /**
     * Only a `TransactionApproved` state can start the approved-message display; the action
     * supplies the text and prompt, and `isFastContactlessTx` is carried over from the approved
     * state.
     */
    private fun ReaderState.reduce(message: Action.ShowApprovedMessage): ReaderState = when {
        this is DatecsReader.State.TransactionApproved && transaction.id == message.transactionId -> {
            DatecsReader.State.DisplayApprovedMessage(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload,
                message = message.message,
                readerPrompt = message.readerPrompt,
                isFastContactlessTx = isFastContactlessTx
            )
        }

        else -> this
    }

    /**
     * Marks the approved message as shown; any other state or id leaves the state unchanged.
     */
    private fun ReaderState.reduce(shown: Action.SetApprovedMessageShown): ReaderState = when {
        // Approved-message display in progress for this transaction.
        this is DatecsReader.State.ShowingApprovedMessage && transaction.id == shown.transactionId -> {
            DatecsReader.State.ApprovedMessageShown(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload
            )
        }

        // Also accepts a state from the shared `TransactionReaderStates.Approved` family, which
        // builds the same `ApprovedMessageShown` result; the branch order therefore does not
        // change the outcome.
        this is TransactionReaderStates.Approved && transaction.id == shown.transactionId -> {
            DatecsReader.State.ApprovedMessageShown(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload
            )
        }

        else -> this
    }

    /**
     * Only a declined transaction reacts to this action; `transactionConfig` and `payload` are not
     * carried into either result.
     */
    private fun ReaderState.reduce(message: Action.ShowPaymentCanceledMessage): ReaderState = when {
        this is DatecsReader.State.TransactionDeclined && transaction.id == message.transactionId -> {
            when {
                // With `showFailureMessage` true the action's text and prompt are shown first.
                // With it false the state jumps straight to `PaymentCanceledMessageShown` and the
                // action's message is discarded.
                showFailureMessage -> DatecsReader.State.ShowingPaymentCanceledMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    reason = reason,
                    message = message.message,
                    readerPrompt = message.readerPrompt
                )

                else -> DatecsReader.State.PaymentCanceledMessageShown(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    reason = reason
                )
            }
        }

        else -> this
    }

    /**
     * The thank-you screen is reached only once the card is removed, and the action's text and
     * prompt are stored in the new state.
     */
    private fun ReaderState.reduce(message: Action.ShowThankYouMessage): ReaderState = when {
        this is DatecsReader.State.CardIsRemoved && transaction.id == message.transactionId -> {
            DatecsReader.State.ShowingThankYouMessage(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload,
                message = message.message,
                readerPrompt = message.readerPrompt
            )
        }

        else -> this
    }

    /**
     * Moves a validated, signed or fast-contactless transaction to an approved outcome and always
     * replaces `payload` with the action's. Matching state types with a different id return
     * `this`, but a state of any type not listed here is passed to `throwIfConnected` with the
     * action, unlike the other reducers here.
     */
    private fun ReaderState.reduce(approved: Action.TransactionApproved): ReaderState = when {
        // Normal approval; `isDetachedFromReader` is carried over from the validated state.
        this is DatecsReader.State.TransactionValidated -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = isDetachedFromReader
                )
            } else {
                this
            }
        }

        // Approval after a signature was collected, with the same field mapping as the validated
        // case.
        this is DatecsReader.State.SignatureCollected -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = isDetachedFromReader
                )
            } else {
                this
            }
        }

        // Fast-contactless approval is the only branch that sets `isFastContactlessTx = true`; a
        // later `ShowApprovedMessage` copies it into the display state.
        this is DatecsReader.State.TransactionAuthFastContactlessApproved -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = isDetachedFromReader,
                    isFastContactlessTx = true
                )
            } else {
                this
            }
        }

        // Finishing the fast-contactless transaction on the reader failed, so the approval is
        // recorded as completed while detached from the reader, not as `TransactionApproved`.
        this is DatecsReader.State.TransactionAuthFcFinishTxFailed -> {
            if (transaction.id == approved.id) {
                // Tags the action's payload before the new state is built; the call's result is
                // not used, so the state receives `approved.payload` as it stands after the call.
                approved.payload.setPostOnlineAuthError(PostOnlineAuthError.FINISH_TX_ERROR)
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload
                )
            } else {
                this
            }
        }

        // Same detached completion as above, but for a failed approved-screen display, tagged with
        // `DISPLAY_SCREEN_ERROR` instead.
        this is DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed -> {
            if (transaction.id == approved.id) {
                approved.payload.setPostOnlineAuthError(PostOnlineAuthError.DISPLAY_SCREEN_ERROR)
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload
                )
            } else {
                this
            }
        }

        // Online auth event parsed: approval always sets `isDetachedFromReader = false` here
        // rather than copying a flag from the current state.
        this is DatecsReader.State.TransactionAuthParseOnlineAuthEventDone -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = false,
                )
            } else {
                this
            }
        }

        else -> throwIfConnected(this, approved)
    }

    /**
     * The parameter named `transaction` is the cancel action, so `this.transaction` is the state's
     * transaction and `transaction.reason` is the action's reason. Mixing the two up would compare
     * or copy the wrong values.
     */
    private fun ReaderState.reduce(transaction: Action.CancelTransaction): ReaderState = when {
        // The id guard is applied once for every branch; a non-transaction state, or one for
        // another transaction, is returned unchanged.
        this is TransactionReaderStates && this.transaction.id == transaction.transactionId -> {
            when {
                // Cancel before any reader work: declined at once, with `showFailureMessage` taken
                // from the action and `transactionConfig` cleared.
                this is DatecsReader.State.TransactionStarted -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = transaction.showFailureMessage
                    )
                }

                // Keeps the same state type with the display fields intact and only records the
                // reason, so the installment message stays up.
                this is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                    DatecsReader.State.ShowingWaitingForInstallmentMessage(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        options = options,
                        message = message,
                        reason = transaction.reason,
                        readerPrompt = readerPrompt
                    )
                }

                // Declined without passing `showFailureMessage`, so that value is left to the
                // constructor's default.
                this is DatecsReader.State.WaitingForInstallment -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason
                    )
                }

                // Descriptor fetch in progress becomes its own canceled state, not a decline.
                this is DatecsReader.State.FetchDescriptorsBatch -> {
                    DatecsReader.State.FetchDescriptorsCanceled(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        reason = transaction.reason
                    )
                }

                // Once descriptors are held, the decline always shows a failure message, whatever
                // the action's flag.
                this is DatecsReader.State.HasDescriptors -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = true
                    )
                }

                // Gratuity entry in progress: cancellation becomes a request that keeps the
                // gratuity parameters (`requestType`, `maxPercentage`, `allowCents`) alongside the
                // reason.
                this is DatecsReader.State.WaitingForGratuity -> {
                    DatecsReader.State.CancelGratuityRequested(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        requestType = requestType,
                        maxPercentage = maxPercentage,
                        allowCents = allowCents,
                        reason = transaction.reason
                    )
                }

                // Same type kept with `error`, `message` and `readerPrompt`; only `reason` is
                // added, so the error screen stays up.
                this is DatecsReader.State.ShowingGratuityErrorMessage -> {
                    DatecsReader.State.ShowingGratuityErrorMessage(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        requestType = requestType,
                        maxPercentage = maxPercentage,
                        allowCents = allowCents,
                        error = error,
                        message = message,
                        reason = transaction.reason,
                        readerPrompt = readerPrompt
                    )
                }

                // Tipping-amount error turns into the same cancel request as active gratuity
                // entry.
                this is DatecsReader.State.ShowingTippingAmountError -> {
                    DatecsReader.State.CancelGratuityRequested(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        requestType = requestType,
                        maxPercentage = maxPercentage,
                        allowCents = allowCents,
                        reason = transaction.reason
                    )
                }

                // After the gratuity error was shown, the decline always shows a failure message.
                this is DatecsReader.State.GratuityErrorMessageShown -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = true
                    )
                }

                // Same type rebuilt with `descriptors`, `context` and `command` kept and the
                // reason recorded, so the card-state fetch keeps its data.
                this is DatecsReader.State.TransactionFetchingCardState -> {
                    DatecsReader.State.TransactionFetchingCardState(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        descriptors = descriptors,
                        context = context,
                        command = command,
                        reason = transaction.reason
                    )
                }

                // Initialization likewise keeps its data and only records the reason.
                this is DatecsReader.State.TransactionInitializing -> {
                    DatecsReader.State.TransactionInitializing(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        descriptors = descriptors,
                        context = context,
                        command = command,
                        reason = transaction.reason
                    )
                }

                // Initialized transaction moves to `TransactionCanceling` with
                // `showFailureMessage` fixed to false; the action's flag is not used here.
                this is DatecsReader.State.TransactionInitialized -> {
                    DatecsReader.State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        reason = transaction.reason,
                        showFailureMessage = false
                    )
                }

                // Same canceling result while the reader is sending messages.
                this is DatecsReader.State.TransactionMessageFromReader -> {
                    DatecsReader.State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        reason = transaction.reason,
                        showFailureMessage = false
                    )
                }

                // Offline PIN entry becomes an app-initiated PIN cancel that keeps `digits`,
                // `descriptors` and `context`; the action's reason is not carried into this state.
                this is DatecsReader.State.PinEntrance -> {
                    DatecsReader.State.PinEntranceCanceledByApp(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        digits = digits,
                        descriptors = descriptors,
                        context = context
                    )
                }

                // Online PIN entry is canceled the same way, keeping `digits` and
                // `transactionConfig` but no reason.
                this is DatecsReader.State.OnlinePinEntrance -> {
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        digits = digits,
                        transactionConfig = transactionConfig,
                    )
                }

                // Signature collection becomes `SignatureCanceled`, keeping `payload` and
                // `merchantInfo`; no reason is recorded.
                this is DatecsReader.State.SignatureCollecting -> {
                    DatecsReader.State.SignatureCanceled(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = transactionConfig,
                        merchantInfo = merchantInfo,
                        payload = payload
                    )
                }

                // Unsupported gratuity type: declined, always with a failure message, and any
                // other transaction state falls through unchanged.
                this is DatecsReader.State.GratuityTypeNotSupported -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = true,
                    )
                }

                else -> this
            }
        }

        else -> this
    }
}
