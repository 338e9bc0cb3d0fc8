/*
 * Steps each registered reader through installment selection once its gratuity value is known.
 * register creates one ReaderStateObserver per tag under the manager's lock, then adds it to the
 * reader's state outside the lock, and forget removes and unregisters it. Each observer runs on
 * the events loop and either offers installment options or sets the final amount. It also
 * schedules a five-minute timeout while the reader waits, and cancels that timeout once an option
 * is chosen or the transaction is approved or declined.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.concurrent.TimeUnit

internal class InstallmentManagerImpl(private val translations: Translations,
                             private val eventsLoop: EventsLoop) : InstallmentManager {

    /**
     * Observers keyed by reader tag, guarded by synchronized(this) in register and forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The entry is removed under the lock but unregistered outside it, and an unknown tag does
        // nothing because remove returns null.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                // Registering the same tag twice throws rather than replacing the existing
                // observer.
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(tag, reader, eventsLoop, translations).apply {
                observers[tag] = this
            }
        }
        observer.register()
    }

    class ReaderStateObserver(tag: String,
                              private val reader: Reader,
                              private val eventsLoop: EventsLoop,
                              private val translations: Translations) {

        /**
         * One timeout tag per reader tag, used both to schedule and to cancel that reader's
         * timeout.
         */
        private val taskTag = "installment_timeout_task_tag_$tag"
        /**
         * Any state other than these four is ignored.
         */
        private val readerStateObserver = StateObserver<ReaderState> { state ->
            when (state) {
                is GratuityManager.State.HasGratuityValue -> onHasGratuityValue(state)
                is InstallmentManager.State.InstallmentSelected -> onInstallmentSelected(state)
                is InstallmentManager.State.WaitingForInstallment -> onWaitingForInstallment(state)
                is TransactionReaderStates.Approved,
                is TransactionReaderStates.Declined -> onTransactionFinished()
            }
        }

        private fun onHasGratuityValue(state: GratuityManager.State.HasGratuityValue) {
            val options =
                state.transaction.paymentConfiguration.installmentConfig
            val isCreditDebitCardTypeSelectionEnabled =
                state.transaction.paymentConfiguration.accountTypeSelectionEnabled
            val installmentOptions: List<InstallmentOption>? = when {
                // Choices are offered only when more than one installment count is configured or
                // credit/debit selection is on, since && binds tighter than ||. For example,
                // counts [1, 3, 6] with the amount at or above the minimum give Credit×1,
                // Credit×3, Credit×6 and Debit×1 when selection is on, and Any×1, Any×3, Any×6
                // when it is off.
                options != null && options.options.size > 1 || isCreditDebitCardTypeSelectionEnabled -> {
                    when {
                        // Reached only when selection is enabled, so the reader offers a plain
                        // credit-or-debit choice.
                        options == null -> listOf(InstallmentOption(CardType.Credit, 1),
                                                  InstallmentOption(CardType.Debit, 1))
                        state.transaction.amount() >= options.minimum &&
                            state.transaction.isInstalmentsEnabled() -> {
                            if (isCreditDebitCardTypeSelectionEnabled) {
                                options.options.map { installment ->
                                    InstallmentOption(CardType.Credit, installment)
                                }.plus(InstallmentOption(CardType.Debit, 1))
                            } else {
                                options.options.map { installment ->
                                    InstallmentOption(CardType.Any, installment)
                                }
                            }
                        }
                        // When the amount is below the minimum or installments are disabled, only
                        // the credit-or-debit choice remains.
                        isCreditDebitCardTypeSelectionEnabled -> listOf(InstallmentOption(CardType.Credit, 1),
                                                                        InstallmentOption(CardType.Debit, 1))
                        else -> null
                    }
                }
                else -> null
            }
            // A null list skips the prompt and goes straight to the final amount.
            reader.command(
                installmentOptions?.let {
                    InstallmentManager.Command.WaitForInstallment(state.transaction.id, installmentOptions,
                                                                  translations.translate(Translations.LocaleSource.Account, R.string.reader_display_reading_card),
                                                                  ReaderPrompt.PleaseWait)
                } ?: InstallmentManager.Command.SetFinalAmount(state.transaction))
        }

        private fun onInstallmentSelected(state: InstallmentManager.State.InstallmentSelected) {
            // The timeout is cancelled first so it cannot fail a transaction that already has its
            // option.
            eventsLoop.cancel(taskTag)
            reader.command(
                InstallmentManager.Command.SetFinalAmount(
                    state.transaction.mutate(state.option))
            )
        }

        private fun onTransactionFinished() {
            eventsLoop.cancel(taskTag)
        }

        private fun onWaitingForInstallment(state: InstallmentManager.State.WaitingForInstallment) {
            // Fail the transaction if no installment is selected within five minutes
            eventsLoop.schedule(taskTag, 5L, TimeUnit.MINUTES) {
                reader.command(
                    InstallmentManager.Command.Failed(state.transaction.id, TransactionFailureReason.InstallmentsTimeout(translations))
                )
            }
        }

        fun register() {
            // Callbacks run on eventsLoop, the same loop that runs the timeout task.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(taskTag)
        }
    }
}
