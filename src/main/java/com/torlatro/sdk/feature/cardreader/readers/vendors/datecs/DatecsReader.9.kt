package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageState
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

interface DatecsReader : Reader {

    /**
     * Sealed, so a when over State is exhaustive. Each subclass also implements one of the shared
     * transaction state interfaces, which decides which properties it must override.
     */
    sealed class State(
    ) : ReaderState {

        class ApprovedMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(),
            TransactionApprovedMessageState.ApprovedMessageShown {
            /**
             * toString returns only the state name, so logging any state here never prints its
             * info, stats, transaction or payload.
             */
            override fun toString() = "ApprovedMessageShown"
        }

        /**
         * Implements only TransactionReaderStates, so transactionConfig and payload are plain
         * properties here rather than overrides. They are the same fields ThankYouMessageShown
         * must supply as overrides.
         */
        class ShowingThankYouMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "ShowingThankYouMessage"
        }

        class ThankYouMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(),
            ThankYouMessageState.ThankYouMessageShown {
            override fun toString() = "ThankYouMessageShown"
        }

        /**
         * reason is an override required by TransactionReaderStates.Failing. readerPrompt defaults
         * to null when none is passed.
         */
        class ShowingPaymentCanceledMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(),
            TransactionReaderStates.Failing {
            override fun toString() = "ShowingPaymentCanceledMessage"
        }

        class PaymentCanceledMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason
        ) : State(),
            PaymentCanceledMessageState.PaymentCanceledMessageShown {
            override fun toString() = "PaymentCanceledMessageShown"
        }

        class TransactionCompletedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(),
            TransactionReaderStates.Completing {
            override fun toString() = "TransactionCompletedDetachedFromReader"
        }

        class TransactionFailedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val reason: TransactionFailureReason,
        ) : State(),
            TransactionReaderStates.Declined {
            override fun toString() = "TransactionFailedDetachedFromReader"
        }

        /**
         * Holds only the four base fields, with no payload, transactionConfig or reason, unlike
         * the other completion states.
         */
        class TransactionCompleted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo
        ) : State(),
            TransactionReaderStates.Completed {
            override fun toString() = "TransactionCompleted"
        }

        /**
         * showFailureMessage has no default here, so every caller must choose it explicitly.
         * completeEvent and transactionConfig default to null.
         */
        class TransactionCanceling(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val completeEvent: CroneCommand? = null,
            val transactionConfig: TransactionConfig? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "TransactionCanceling"
        }

        /**
         * Same fields as TransactionCanceling, but showFailureMessage defaults to true. A caller
         * that omits it gets the flag set, not cleared.
         */
        class TransactionCancelingNoUI(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
            val completeEvent: CroneCommand? = null,
            val transactionConfig: TransactionConfig? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "TransactionCancelingNoUI"
        }

        /**
         * Carries no completeEvent. transactionConfig stays nullable, so code reading it from this
         * state must handle null.
         */
        class TransactionCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val transactionConfig: TransactionConfig? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "TransactionCanceled"
        }

        /**
         * A single shared instance with no fields, so it carries no info, stats or transaction.
         * Match it with is or ==.
         */
        object Invalid : State(),
            ReaderState.Invalid {
            override fun toString() = "Invalid"
        }
    }
}
