package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

// States the Datecs card reader moves through while preparing and running a transaction,
// including installment selection, descriptor fetching and payment app selection.
interface DatecsReader : Reader {
  /**
   * Sealed, so every direct subclass lives in this package and module. A when over State covers
   * only the classes that extend State(), which leaves out HasFinalAmount, WaitingForInstallment,
   * InstallmentSelected and ShowingWaitingForInstallmentMessage below.
   */
  sealed class State : ReaderState {
    /**
     * None of these states is a data class, so two instances are equal only when they are the same
     * object. Descriptors stay as raw byte arrays and are handed from state to state together with
     * context.
     */
    class TransactionMessageFromReader(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val message: TransactionPaymentMessagesManager.MessageType,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionPaymentMessagesManager.State.MessageFromReader {
      /**
       * Only the message type is printed, which keeps descriptor bytes and context out of log
       * output.
       */
      override fun toString() = "TransactionMessageFromReader[$message]"
    }

    class SelectingPaymentApp(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val command: CroneCommand,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State {
      override fun toString() = "SelectingPaymentApp"
    }

    /**
     * Has the same fields as TransactionFetchingCardState. A null scheduledFailure means no
     * failure is pending for this step.
     */
    class TransactionInitializing(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String,
        val command: CroneCommand,
        val scheduledFailure: TransactionFailureReason? = null
    ) : State(), TransactionsInitializer.State.Initializing {
      override fun toString() = "TransactionInitializing"
    }

    /**
     * PaymentAppSelected and TransactionInitialized both implement Initialized, so code that
     * matches on that interface treats them alike.
     */
    class PaymentAppSelected(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State.Initialized {
      override fun toString() = "SelectingExtApplication"
    }

    class TransactionInitialized(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State.Initialized {
      override fun toString() = "TransactionInitialized"
    }

    class TransactionFetchingCardState(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String,
        val command: CroneCommand,
        val scheduledFailure: TransactionFailureReason? = null
    ) : State(), TransactionsInitializer.State.Initializing {
      override fun toString() = "TransactionInitializing"
    }

    class HasDescriptors(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val descriptors: List<ByteArray>
    ) : State(), TransactionReaderStates.HasDescriptors {
      override fun toString() = "HasDescriptors"
    }

    class FetchDescriptorsCanceled(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val reason: TransactionFailureReason
    ) : State(), DatecsDescriptorsFetcherStates {
      override fun toString() = "FetchDescriptorsBatch"
    }

    class FetchDescriptorsBatch(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val commands: List<ParametrisedCommand>,
        override val results: List<ByteArray>
    ) : State(), DatecsDescriptorsFetcherStates.Batch {
      override fun toString() = "FetchDescriptorsBatch"
    }

    /**
     * This class is nested here but does not extend State(). It is reachable only as a
     * TransactionReaderStates.HasFinalAmount, and the next two classes work the same way through
     * InstallmentManager.State.
     */
    class HasFinalAmount(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo
    ) : TransactionReaderStates.HasFinalAmount {
      override fun toString() = "HasFinalAmount"
    }

    class WaitingForInstallment(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val options: List<InstallmentOption>
    ) : InstallmentManager.State.WaitingForInstallment {
      override fun toString() = "WaitingForInstallment"
    }

    class InstallmentSelected(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val option: InstallmentOption
    ) : InstallmentManager.State.InstallmentSelected {
      override fun toString() = "InstallmentSelected"
    }

    class SelectPaymentApp(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val apps: List<CardPaymentApp>,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State.SelectExtApp {
      /**
       * Each app is printed with CardPaymentApp's own toString, joined by commas with no spaces.
       * Two apps A and B give "SelectPaymentApp[A,B]".
       */
      override fun toString() = "SelectPaymentApp[${apps.joinToString(",")}]"
    }

    /**
     * This state keeps the installment options, the message and the failure reason together in one
     * state. readerPrompt defaults to null when no prompt goes with the message.
     */
    class ShowingWaitingForInstallmentMessage(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val options: List<InstallmentOption>,
        val message: String,
        val failure: TransactionFailureReason,
        val readerPrompt: ReaderPrompt? = null
    ) : TransactionReaderStates {
      override fun toString() = "ShowingWaitingForInstallmentMessage"
    }

  }

}
