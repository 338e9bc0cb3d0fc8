/*
 * Declares the states and commands of installment selection: WaitingForInstallment means the
 * reader is prompting, InstallmentSelected carries the chosen option, and the commands tell the
 * reader to prompt, record a choice, set the final amount or fail the transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.UUID

internal interface InstallmentManager : ReaderStateManager {

    interface State : TransactionReaderStates.SelectingInstallment {

        /**
         * Reader is prompting user to select installments.
         */
        interface WaitingForInstallment : State

        /**
         * Extends TransactionReaderStates rather than State, so a reader in this state is not a
         * SelectingInstallment state.
         */
        interface InstallmentSelected : TransactionReaderStates {
            /**
             * Returns selected installment by user.
             * @return selected installment
             */
            val option: InstallmentOption
        }
    }

    sealed class Command : ReaderCommand {
        class SelectInstallment(val id: UUID, val option: InstallmentOption): Command()
        class SetFinalAmount(val transaction: TransactionInfo): Command()
        class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String, val readerPrompt: ReaderPrompt): Command()
        class Failed(val transactionId: UUID, val reason: TransactionFailureReason): Command()
    }
}
