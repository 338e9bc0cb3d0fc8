package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal interface DatecsReader : Reader {
    /**
     * Sealed, so a `when` over `State` is exhaustive. Every subclass is a plain class, not a data
     * class, so equality is by identity. Each `toString` returns only the state name, so printing
     * a state never prints its byte arrays, context or transaction.
     */
    sealed class State : ReaderState {

        /**
         * The descriptor and response lists are stored as passed in, so later changes to them by
         * the caller show through this state.
         */
        class TransactionConfirmedByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            override val method: PaymentMethod,
            override val response: List<ByteArray>,
            override val context: String
        ) : State(), DatecsTransactionsInitializer.State.TransactionConfirmed {
            override fun toString() = "TransactionConfirmedByReader"
        }

        class TransactionCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            override val method: PaymentMethod,
            override val response: List<ByteArray>,
            override val context: String
        ) : State(), DatecsTransactionsInitializer.State.TransactionCanceled {
            override fun toString() = "TransactionCanceledByReader"
        }

        /**
         * Unlike the confirmed and canceled states, this carries no descriptors, method or
         * response, only reader and transaction data.
         */
        class TransactionInitializationFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo
        ) : State(), TransactionsInitializer.State.InitializationFailed {
            override fun toString() = "TransactionInitializationFailed"
        }

        /**
         * The reader is waiting for pin input
         */
        class PinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.PinEntrance {
            override fun toString() = "PinEntrance"
        }

        class WrongPinEntered(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val lastAttempt: Boolean,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.WrongPin {
            override fun toString() = "WrongPinEntered"
        }

        /**
         * `cachedOrderApiData` defaults to null when not supplied.
         */
        class OnlinePinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
            val cachedOrderApiData: CachedOrderApiData? = null
        ) : State(), TransactionReaderStates.OnlinePinEntrance {
            override fun toString() = "OnlinePinEntrance"
        }

        /**
         * Implements the same `PinEntrance` interface as `PinEntrance`, so a check against that
         * interface also matches this cancellation. Tell them apart by the concrete class.
         */
        class PinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.PinEntrance {
            override fun toString() = "PinEntranceCanceledByApp"
        }

        /**
         * Matches `TransactionReaderStates.OnlinePinEntrance` like `OnlinePinEntrance`, but has no
         * `cachedOrderApiData` field.
         */
        class OnlinePinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates.OnlinePinEntrance {
            override fun toString() = "OnlinePinEntranceCanceledByApp"
        }

        /**
         * Like `PinEntranceCanceledByApp`, this matches `TransactionReaderStates.PinEntrance` too;
         * only the concrete class shows that the reader ended PIN entry.
         */
        class PinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.PinEntrance {
            override fun toString() = "PinEntranceCanceledByReader"
        }

        /**
         * Shares the `OnlinePinEntrance` interface with the active state, so only the class tells
         * the two apart.
         */
        class OnlinePinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates.OnlinePinEntrance {
            override fun toString() = "OnlinePinEntranceCanceledByReader"
        }

        /**
         * `cachedOrderApiData` defaults to null and `isTxStopped` to false when omitted.
         */
        class TransactionAuthRequired(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>,
            override val cachedOrderApiData: CachedOrderApiData? = null,
            val isTxStopped: Boolean = false
        ) : State(), TransactionAuthorizerState.Required {
            override fun toString() = "TransactionAuthRequired"
        }

        /**
         * Both flags default to false when omitted.
         */
        class TransactionAuthFastContactlessRequestSent(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val isDetachedFromReader: Boolean = false,
            val isTxStopped: Boolean = false
        ) : State(), TransactionAuthorizerState.FastContactlessRequestSent {
            override fun toString() = "TransactionAuthFastContactlessRequestSent"
        }

        /**
         * Implements only the base `TransactionAuthorizerState`, none of its sub-states, so code
         * matching on `Required` or `FastContactlessRequestSent` does not match it. The
         * `CroneCommand` is kept in `event`.
         */
        class TransactionAuthCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val event: CroneCommand,
        ) :
            State(), TransactionAuthorizerState {
            override fun toString() = "TransactionAuthCanceled"
        }
    }
}
