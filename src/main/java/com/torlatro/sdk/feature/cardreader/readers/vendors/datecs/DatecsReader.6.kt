package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

interface DatecsReader : Reader {

    /**
     * Sealed, so adding a state forces every exhaustive when over State to handle it. These are
     * plain classes, not data classes, so two states are equal only if they are the same instance.
     */
    sealed class State : ReaderState {

        /**
         * Payloads and cachedOrderApiData start null and isDetachedFromReader starts false unless
         * the caller sets them. commands and results fulfil the Batch contract, while events stays
         * specific to this reader.
         */
        class TransactionAuthBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            val events: List<CroneCommand>,
            override val approvedPayload: TransactionApprovedPayload? = null,
            override val declinedPayload: TransactionDeclinedPayload? = null,
            override val cachedOrderApiData: CachedOrderApiData? = null,
            val isDetachedFromReader: Boolean = false,
        ) : State(), TransactionAuthorizerState.Batch {
            /**
             * toString returns only the state name, so logging a state never prints its results,
             * payloads or order data. Keep this override when adding fields.
             */
            override fun toString(): String = "TransactionAuthBatch"
        }

        /**
         * Unlike TransactionAuthBatch, commands, results and the payloads here are plain
         * properties, not overrides, so code holding only a TransactionAuthorizerState cannot read
         * them.
         */
        class TransactionAuthBatchStandby(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionAuthorizerState {
            override fun toString(): String = "TransactionAuthBatchStandby"
        }

        /**
         * Holds the same batch data as the standby state, plus command. It is the only state here
         * that carries a ParametrisedCommand.Builder.
         */
        class TransactionAuthBatchWaiting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val command: ParametrisedCommand.Builder,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionAuthorizerState {
            override fun toString(): String = "TransactionAuthBatchWaiting"
        }

        /**
         * Drops commands, results and events. Only the outcome payloads and cached order data
         * remain, and any of them may be null.
         */
        class TransactionAuthBatchDone(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload? = null,
            override val declinedPayload: TransactionDeclinedPayload? = null,
            override val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionAuthorizerState.BatchDone {
            override fun toString(): String = "TransactionAuthBatchDone"
        }

        /**
         * The declined fast-contactless states require a non-null declinedPayload and an explicit
         * isDetachedFromReader. Neither has a default, and these states hold no approved payload.
         */
        class TransactionAuthFastContactlessDeclinedOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclinedOnHold {
            override fun toString(): String = "TransactionAuthFastContactlessDeclinedOnHold"
        }

        class TransactionAuthFastContactlessDeclined(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclined {
            override fun toString(): String = "TransactionAuthFastContactlessDeclined"
        }

        /**
         * The approved fast-contactless states require a non-null approvedPayload and an explicit
         * isDetachedFromReader. They hold no declined payload.
         */
        class TransactionAuthFastContactlessApproveOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproveOnHold {
            override fun toString(): String = "TransactionAuthFastContactlessApproveOnHold"
        }

        class TransactionAuthFastContactlessApproved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproved {
            override fun toString(): String = "TransactionAuthFastContactlessApproved"
        }
    }
}
