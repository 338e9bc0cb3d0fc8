/*
 * Defines the contract for handling payment prompts from Datecs readers: a Preparing-phase reader
 * state that carries a MessageType, and the ContinueTransaction command the reader receives in
 * reply. The companion is itself a function from EventsLoop to a manager, so
 * TransactionPaymentMessagesManager(loop) builds the Impl.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

internal interface TransactionPaymentMessagesManager : ReaderStateManager {

    enum class MessageType { InsertCard, UseAnotherCard, OnDeviceCVMRequired }

    interface State : TransactionReaderStates.Preparing {
        interface MessageFromReader : State {
            val message: MessageType
        }
    }

    sealed class Command : ReaderCommand {
        class ContinueTransaction(val transaction: TransactionInfo) : Command() {
            /**
             * Only the command name is printed, without the transaction contents.
             */
            override fun toString(): String = "ContinueTransaction"
        }
    }

    companion object : (EventsLoop) -> TransactionPaymentMessagesManager {
        override fun invoke(loop: EventsLoop): TransactionPaymentMessagesManager =
            TransactionPaymentMessagesManagerImpl(loop)
    }
}
