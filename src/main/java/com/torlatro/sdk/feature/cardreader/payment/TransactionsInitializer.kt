/*
 * Reader state manager for preparing a transaction, with states for initializing, initialized,
 * failed, and a step that lists card payment apps to choose from.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.UUID

internal interface TransactionsInitializer : ReaderStateManager {
    interface State : TransactionReaderStates.Preparing {
        interface Initializing : State
        interface SelectExtApp : State { val apps: List<CardPaymentApp> }
        interface Initialized : State
        interface InitializationFailed : State
    }
    sealed class Command : ReaderCommand {
        /**
         * Answers the app-choice step by naming one app id for the transaction with the given id.
         */
        class SelectExtApp(val transactionId: UUID, val appId: Int) : Command()
    }
}
