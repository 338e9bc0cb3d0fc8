/*
 * Declares the commands and state shapes used by Datecs transaction initialization, along with a
 * factory that builds the implementation and constants for timeout and challenge type.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Calendar
import java.util.UUID

/**
 * Datecs payment operations initialization infrastructure.
 */
internal interface DatecsTransactionsInitializer : TransactionsInitializer {

    /**
     * Because the hierarchy is sealed, a when over Command can be exhaustive across its four
     * subclasses.
     */
    sealed class Command : ReaderCommand {

        class RunCommand(
            val command: ParametrisedCommand.Builder,
            val context: String,
        ) : Command()

        /**
         * Carries the transaction id, its config, and the reader's raw response as a list of
         * byte-array chunks.
         */
        class RequestAuth(
            val transactionId: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Command()

        /**
         * Holds the same fields as RequestAuth, as a distinct type for the validation step.
         */
        class RequestValidation(
            val transactionId: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Command()

        /**
         * Carries only a failure reason and no transaction data.
         */
        class Failed(val reason: TransactionFailureReason) : Command()
    }

    interface State : TransactionsInitializer.State {

        /**
         * TransactionCanceled and TransactionConfirmed expose the same four properties and differ
         * only by type, so callers tell them apart with an is check.
         */
        interface TransactionCanceled : State {
            val context: String
            val method: PaymentMethod
            val descriptors: List<ByteArray>
            val response: List<ByteArray>
        }

        interface TransactionConfirmed : State {
            val context: String
            val method: PaymentMethod
            val descriptors: List<ByteArray>
            val response: List<ByteArray>
        }
    }

    companion object {

        /**
         * Lets callers write DatecsTransactionsInitializer(...) like a constructor call. The
         * arguments are passed in the same order to DatecsTransactionsInitializerImpl.
         */
        internal operator fun invoke(
            networkModule: NetworkModule,
            calendarFactory: () -> Calendar,
            translations: Translations,
            eventsLoop: EventsLoop,
            locationInfo: LocationInfo,
        ): DatecsTransactionsInitializer = DatecsTransactionsInitializerImpl(
            networkModule, calendarFactory, translations, eventsLoop, locationInfo
        )
    }
}

/**
 * The value is in seconds, not milliseconds.
 */
internal const val TRANSACTION_TIMEOUT_SEC = 60
/**
 * This constant and the next form a pair of values, 1 and 0, named for whether an SCA challenge
 * applies.
 */
internal const val TRANSACTION_TYPE_SCA_CHALLENGE = 1
internal const val TRANSACTION_TYPE_NO_SCA_CHALLENGE = 0
