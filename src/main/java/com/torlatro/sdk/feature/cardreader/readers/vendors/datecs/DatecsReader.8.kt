package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

// Each state carries reader info, stats, configuration, transaction data and a payload,
// and adds its own fields for the signature, removal and approval screens.
interface DatecsReader : Reader {
    /**
     * Sealed, so an exhaustive when over State must name every subclass below, and adding a state
     * breaks such a when until it handles the new case.
     */
    sealed class State : ReaderState {
        /**
         * message is required, but readerPrompt defaults to null, so the state can be built
         * without a prompt.
         */
        class SignatureCollecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), TransactionSignatureCollectorState.Collecting {
            /**
             * Returns only the state name, so printing a state never shows its payload, merchant
             * info or message.
             */
            override fun toString(): String = "SignatureCollecting"
        }

        /**
         * Adds signature and isDetachedFromReader over SignatureCollecting, but does not carry
         * message or readerPrompt across.
         */
        class SignatureCollected(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload,
            override val signature: Signature,
            override val isDetachedFromReader: Boolean
        ) : State(), TransactionSignatureCollectorState.Collected {
            /**
             * Like every toString here, this keeps the signature and transaction data out of the
             * printed text.
             */
            override fun toString(): String = "SignatureCollected"
        }

        /**
         * Holds only the shared transaction data, with no signature or message.
         */
        class SignatureCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload
        ) : State(), TransactionSignatureCollectorState.Canceled {
            override fun toString(): String = "SignatureCanceled"
        }

        /**
         * Has the same fields as CardPresentStatus and differs only in which RemoveCardState
         * sub-type it implements.
         */
        class WaitingCardStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), RemoveCardState.WaitingCardStatus {
            override fun toString(): String = "WaitingCardStatus"
        }

        class CardPresentStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), RemoveCardState.CardStatus {
            override fun toString(): String = "CardPresentStatus"
        }

        /**
         * Implements TransactionReaderStates.RemoveCard, just as ShowingRemoveCardMessage does.
         * Code that must tell the two apart has to check the class, because the interface is the
         * same.
         */
        class ShowingRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), TransactionReaderStates.RemoveCard {
            override fun toString(): String = "ShowingRemoveCardApprovedWithTip"
        }

        /**
         * Keeps the command after the message is shown, whereas RemoveCardMessageShown drops it.
         */
        class ShownRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : State(), RemoveCardState.ShownRemoveCardApprovedWithTip {
            override fun toString(): String = "ShownRemoveCardApprovedWithTip"
        }

        class ShowingRemoveCardMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : State(), TransactionReaderStates.RemoveCard {
            override fun toString(): String = "ShowingRemoveCardMessage"
        }

        /**
         * Carries no command, so the message it refers to can only be read from
         * ShowingRemoveCardMessage.
         */
        class RemoveCardMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), RemoveCardState.RemoveCardMessageShown {
            override fun toString(): String = "RemoveCardMessageShown"
        }

        class CardIsRemoved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), RemoveCardState.CardIsRemoved {
            override fun toString(): String = "CardIsRemoved"
        }

        /**
         * transactionConfig and payload are plain vals, not overrides, so TransactionReaderStates
         * does not declare them. Code holding only that type cannot reach them without casting to
         * this class. readerPrompt defaults to null and isFastContactlessTx defaults to false when
         * the caller omits them.
         */
        class DisplayApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
            val isFastContactlessTx: Boolean = false
        ) : State(), TransactionReaderStates {
            override fun toString(): String = "DisplayApprovedMessage"
        }

        /**
         * Unlike DisplayApprovedMessage, this state exposes transactionConfig and payload through
         * TransactionApprovedMessageState.ShowingApprovedMessage. It carries no message or prompt.
         */
        class ShowingApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), TransactionApprovedMessageState.ShowingApprovedMessage {
            override fun toString(): String = "ShowingApprovedMessage"
        }
    }
}
