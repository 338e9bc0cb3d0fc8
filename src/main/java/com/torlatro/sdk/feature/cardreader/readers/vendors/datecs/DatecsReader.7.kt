package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorState
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData

/**
 * Sealed, so a `when` over the reader's states is exhaustive and a new state forces every such
 * match to handle it.
 */
internal sealed interface DatecsReader : Reader {

    /**
     * The subclasses are plain classes, not data classes, so equality is by identity: two states
     * with the same fields are never equal. Each one also implements a vendor-neutral state
     * interface, so shared payment code can match on that interface instead of on these types.
     */
    sealed class State : ReaderState {

        /**
         * On Fast Contactless finish transaction command failed.
         */
        class TransactionAuthFcFinishTxFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
        ) : State(), TransactionAuthorizerState.FastContactlessFinishTxFailed {
            override fun toString() = "TransactionAuthFastContactlessCommandFailed"
        }

        /**
         * On Fast Contactless display approved message command failed.
         */
        class TransactionAuthFcDisplayApprovedMessageFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
        ) : State(), TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed {
            override fun toString() = "TransactionAuthFcDisplayApprovedMessageFailed"
        }

        // region Offline actions

        /**
         * Finishing offline auth
         */
        class TransactionAuthOfflineAuthFinishing(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineAuthFinishing {
            override fun toString() = "TransactionAuthOfflineAuthFinishing"
        }

        /**
         * Offline auth finished
         */
        class TransactionAuthOfflineAuthFinished(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineAuthFinished {
            override fun toString() = "TransactionAuthOfflineAuthFinished"
        }

        /**
         * Offline transaction completed
         */
        class TransactionOfflineTxCompleted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineTxCompleted {
            override fun toString() = "TransactionOfflineTxCompleted"
        }

        /**
         * Parsed receipt data from online authorization event
         */
        class TransactionAuthParseOnlineAuthEventDone(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
            override val result: OfflineReceiptData,
        ) : State(), TransactionAuthorizerState.OfflineParseOnlineAuthEventDone {
            override fun toString() = "TransactionAuthParseOnlineAuthEventDone"
        }

        /**
         * Raised when completing an offline transaction fails. It keeps the same online
         * authorization event as the earlier offline states, so the raw event is still available
         * after the failure.
         */
        class TransactionAuthOfflineTxCompleteFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineTxCompleteFailed {
            override fun toString() = "TransactionAuthOfflineTxCompleteFailed"
        }

        // endregion

        // region Tx validation state

        /**
         * Card data is being validated.
         */
        class TransactionValidating internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>,
            override val isDetachedFromReader: Boolean,
            override val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionValidatorState.Validating {
            /**
             * Every state's text is a fixed name, so printing a state never writes out the raw
             * reader response, the payload or other field contents.
             */
            override fun toString() = "TransactionValidating"
        }

        /**
         * Card data has been validated.
         */
        class TransactionValidated internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
            override val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionValidatorState.Validated {
            override fun toString() = "TransactionValidated"
        }

        // endregion

        // region Tx approval state

        /**
         * Transaction is approved.
         */
        class TransactionApproved internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
            val isFastContactlessTx: Boolean = false,
        ) : State(), TransactionReaderStates.Approved {
            override fun toString() = "TransactionApproved"
        }

        class TransactionDeclined internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : State(), TransactionReaderStates.Declined {
            /**
             * Unlike the other states, the text includes the decline reason, so the cause of a
             * decline shows up wherever the state is printed.
             */
            override fun toString() = "TransactionDeclined($reason)"
        }

        // endregion
    }
}
