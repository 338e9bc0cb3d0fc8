/*
 * Keeps one observer per reader tag that reacts to that reader's state. On Approved, the observer
 * completes the transaction, marks the approved message as shown, or sends a ShowApprovedMessage
 * prompt. On ShowingApprovedMessage, it schedules SetApprovedMessageShown after a delay that
 * depends on the reader model. On Disconnected or Sleeping, it cancels that pending task. The
 * observer map is changed only under synchronized(this), while starting and stopping observation
 * happen after the lock is released.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand.SetApprovedMessageShown
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand.ShowApprovedMessage
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageState.ShowingApprovedMessage
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands.Complete
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Approved
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import java.util.concurrent.TimeUnit

internal class TransactionApprovedMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by reader tag. It is read and written only inside synchronized(this), so concurrent
     * register and forget calls see one consistent map.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The lock covers only the map removal; unregistering happens after the monitor is
        // released.
        val stateObserver = synchronized(this) {
            observers.remove(tag)
        }

        // Forgetting an unknown tag does nothing, because remove returns null and the safe call
        // skips unregister.
        stateObserver?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val stateObserver = synchronized(this) {
            // A duplicate tag is rejected before any observer is built, so the existing observer
            // stays in place.
            if (observers.containsKey(tag))
                throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(
                tag,
                model,
                reader,
                translations,
                eventsLoop
            ).also {
                // Stored while still holding the lock, but state observation only starts after the
                // lock is released.
                observers[tag] = it
            }
        }

        stateObserver.register()
    }

    internal class ReaderStateObserver(
        tag: String,
        private val readerModel: ReaderModel,
        private val reader: Reader,
        private val translations: Translations,
        private val eventsLoop: EventsLoop
    ) {
        /**
         * Gives each reader its own scheduled-task key, for example tag "r1" becomes
         * "completed_message_r1". Both schedule and cancel use this key.
         */
        private val taskTag = "$APPROVED_MESSAGE_TAG_PREFIX$tag"

        /**
         * Only Disconnected, Sleeping, Approved and ShowingApprovedMessage are acted on; every
         * other state is ignored.
         */
        private val readerStateObserver = StateObserver<ReaderState> {
            when (it) {
                is ReaderState.Disconnected,
                is ReaderState.Sleeping -> onDisconnected()
                is Approved -> onTransactionApproved(it)
                is ShowingApprovedMessage -> onShowingApprovedMessage(it)
                else -> Unit
            }
        }

        private fun onDisconnected() {
            // Drops any pending SetApprovedMessageShown for this reader, so it does not fire after
            // the reader is gone or asleep.
            eventsLoop.cancel(taskTag)
        }

        private fun onShowingApprovedMessage(state: ShowingApprovedMessage) {
            // Delay before the message counts as shown: 2500 ms for the two models in the first
            // branch, 2000 ms for DatecsV3, and 1500 ms for every other model.
            val interval = when (readerModel) {
                ReaderModel.DatecsTouchV1, ReaderModel.DatecsTerminal2 -> INTERVAL_ON_DEVICE_MS
                ReaderModel.DatecsV3 -> INTERVAL_ON_V3_MS
                else -> INTERVAL_ON_READER_MS
            }

            // The command carries the transaction id captured from this state, so a delayed firing
            // still names the transaction that was showing.
            eventsLoop.schedule(taskTag, interval, TimeUnit.MILLISECONDS) {
                reader.command(SetApprovedMessageShown(state.transaction.id))
            }
        }

        // The approved message is shown on the reader itself unless it is contactless, a swipe without
        // signature, or a reader model that cannot show it
        private fun onTransactionApproved(state: Approved) {
            // A transaction detached from the reader skips any message and is completed at once.
            if (state.isDetachedFromReader) {
                reader.command(Complete(state.transaction.id))
            } else when {
                // Contactless always sends the approved prompt, whatever the reader model.
                state.transactionConfig.method == PaymentMethod.Contactless -> {
                    val message = translations.translate(LocaleSource.Account, R.string.reader_display_purchase_approved_no_card)

                    reader.command(ShowApprovedMessage(state.transaction.id, message, ReaderPrompt.Approved))
                }
                state.transactionConfig.method == PaymentMethod.Swipe -> {
                    // A swipe that requires or allows a signature is marked shown at once on
                    // models other than the two named here. Those two models, or a swipe with
                    // neither flag, get the prompt. For example, signatureRequired on DatecsV3
                    // goes straight to SetApprovedMessageShown.
                    if ((state.payload.signatureRequired() || state.payload.signatureOptional()) && readerModel != ReaderModel.DatecsTouchV1 && readerModel != ReaderModel.DatecsTerminal2)
                        reader.command(SetApprovedMessageShown(state.transaction.id))
                    else {
                        val message = translations.translate(LocaleSource.Account, R.string.reader_display_purchase_approved_no_card)

                        reader.command(ShowApprovedMessage(state.transaction.id, message, ReaderPrompt.Approved))
                    }
                }
                else -> {
                    // Every other method shows the prompt only on the two models checked here; all
                    // other readers are marked shown immediately.
                    if (readerModel != ReaderModel.DatecsTouchV1 && readerModel != ReaderModel.DatecsTerminal2)
                        reader.command(SetApprovedMessageShown(state.transaction.id))
                    else
                        reader.command(ShowApprovedMessage(state.transaction.id, translations.translate(LocaleSource.Account, R.string.reader_display_purchase_approved_no_card), ReaderPrompt.Approved))
                }
            }
        }

        fun register() {
            // The observer is registered with the same eventsLoop that later runs the scheduled
            // shown command.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            // Cancelling after removal also drops any delayed SetApprovedMessageShown already
            // scheduled for this reader.
            eventsLoop.cancel(taskTag)
        }

    }

}
