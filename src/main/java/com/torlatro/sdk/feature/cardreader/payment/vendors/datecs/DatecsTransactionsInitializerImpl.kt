/*
 * Watches the state of Datecs card readers and turns transaction states into reader commands.
 * register accepts only the five listed Datecs models. For each one it creates a
 * ReaderStateObserver under a lock and attaches it to the reader's state on the events loop, and
 * forget detaches it again. When descriptors arrive, the observer either sends the
 * init-transaction command filled with date, time, timeout, amounts and type, or sends a Failed
 * command. Confirmed and canceled transactions get a card-payment network client and are passed on
 * as auth or validation requests.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.API_VERSION_HEADERS
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.HHMMSS
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.YYMMDD
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.Calendar
import java.util.UUID

internal class DatecsTransactionsInitializerImpl(
    private val networkModule: NetworkModule,
    private val calendarFactory: () -> Calendar,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val locationInfo: LocationInfo
) : DatecsTransactionsInitializer {

    /**
     * Keyed by the caller's tag and only read or changed inside synchronized(this), because
     * register and forget may run on different threads.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The entry is removed under the lock, but unregister runs after the lock is released. An
        // unknown tag gives null, so nothing is unregistered.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Any other model returns without registering, so a later forget with the same tag finds
        // nothing and does nothing.
        if (model != ReaderModel.DatecsV3 && model != ReaderModel.DatecsV1 && model != ReaderModel.DatecsV2
            && model != ReaderModel.DatecsTouchV1 && model != ReaderModel.DatecsTerminal2
        ) return

        val observer: ReaderStateObserver
        synchronized(this) {
            // A duplicate tag throws before a new observer is built, which leaves the existing
            // observer and its registration untouched.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            observer = ReaderStateObserver(
                networkModule,
                calendarFactory,
                reader,
                translations,
                TRANSACTION_TIMEOUT_SEC,
                locationInfo
            )
            observers[tag] = observer
        }
        // Attached after the lock is released; the map entry already exists, so a forget that runs
        // now can find and detach this observer.
        observer.register(eventsLoop)
    }

    internal class ReaderStateObserver(
        private val networkModule: NetworkModule,
        private val calendarFactory: () -> Calendar,
        private val reader: Reader,
        private val translations: Translations,
        private val timeoutSec: Int,
        private val locationInfo: LocationInfo
    ) {
        /**
         * Only these four state kinds trigger work; every other ReaderState reaching this observer
         * is ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionReaderStates.HasDescriptors -> onHasDescriptors(state)
                    is DatecsTransactionsInitializer.State.TransactionConfirmed -> onTransactionConfirmed(state)
                    is DatecsTransactionsInitializer.State.TransactionCanceled -> onTransactionCanceled(state)
                    is TransactionsInitializer.State.InitializationFailed -> onInitializationFailed()
                }
            }
        }

        private fun onHasDescriptors(state: TransactionReaderStates.HasDescriptors) {
            // Location is prepared before any check below, so it runs even when the transaction
            // then fails.
            locationInfo.prepareLocation()

            val initTransactionCommand = initTransactionCommand(
                state.transaction,
                state.configuration.namedCommands,
                state.info
            )
            val context = initTransactionCommand?.context
            // The checks run in order: a missing or empty command, then a null context, then the
            // amount range. The first failure sends exactly one Failed command and stops.
            if (initTransactionCommand == null || initTransactionCommand.commands.isEmpty()) {
                reader.command(
                    DatecsTransactionsInitializer.Command.Failed(
                        TransactionFailureReason.NoInitTransactionCommand(translations)
                    )
                )
                return
            }
            if (context == null) {
                reader.command(
                    DatecsTransactionsInitializer.Command.Failed(
                        TransactionFailureReason.EmptyContext(translations)
                    )
                )
                return
            }
            // Amounts above the signed 32-bit range are rejected
            if (state.transaction.amount() > Int.MAX_VALUE.toLong()) {
                reader.command(
                    DatecsTransactionsInitializer.Command.Failed(
                        TransactionFailureReason.InvalidArguments(translations)
                    )
                )
                return
            }

            // A single calendar supplies both the YYMMDD and HHMMSS values, so date and time
            // describe the same moment.
            val calendar = calendarFactory()
            reader.command(
                DatecsTransactionsInitializer.Command.RunCommand(
                    run {
                        // Only the first entry of commands gets parameters and is run; any further
                        // entries are not used here.
                        initTransactionCommand.commands.first().builder().apply {
                            param("YYMMDD", calendar.YYMMDD)
                            param("HHMMSS", calendar.HHMMSS)
                            param("TIMEOUT", timeoutSec)
                            param("AMOUNT", NumericSequence.of(state.transaction.amount()))
                            // A gratuity that is not a GratuityInfo.Value is sent as 0.
                            param(
                                "GRATUITY_AMOUNT",
                                NumericSequence.of((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L)
                            )
                            // Only ScaChallenge selects the challenge type; every other card entry
                            // status gets the no-challenge type.
                            param(
                                "TYPE",
                                if (state.transaction.cardEntryStatus == CardEntryStatus.ScaChallenge) TRANSACTION_TYPE_SCA_CHALLENGE
                                else TRANSACTION_TYPE_NO_SCA_CHALLENGE
                            )
                        }
                    },
                    context
                )
            )
        }

        private fun onInitializationFailed() {
            reader.command(
                DatecsTransactionsInitializer.Command.Failed(
                    TransactionFailureReason.InitializationFailed(
                        translations
                    )
                )
            )
        }

        private fun onTransactionCanceled(state: DatecsTransactionsInitializer.State.TransactionCanceled) {
            // Validation uses a client built with only service and scope, unlike the auth client
            // below, which gets extra headers and settings.
            val client = networkModule.createNetworkClient(Service.CardPayment, Scope.Payment)
            reader.command(
                DatecsTransactionsInitializer.Command.RequestValidation(
                    state.transaction.id,
                    TransactionConfig(state.context, state.descriptors, state.method, client),
                    state.response
                )
            )
        }

        private fun onTransactionConfirmed(state: DatecsTransactionsInitializer.State.TransactionConfirmed) {
            // A fresh id for each confirmation, sent as the Client-Session-Id header and also
            // passed as its own argument to the client.
            val clientId = UUID.randomUUID().toString()
            val networkClient = networkModule.createNetworkClient(
                Service.CardPayment,
                Scope.Payment,
                API_VERSION_HEADERS + listOf("Client-Session-Id" to clientId),
                clientId,
                15L,
                30L,
                30L,
                30L
            )

            reader.command(
                DatecsTransactionsInitializer.Command.RequestAuth(
                    state.transaction.id,
                    TransactionConfig(state.context, state.descriptors, state.method, networkClient),
                    state.response
                )
            )
        }

        /**
         * Picks the named command by gratuity support, model and gratuity amount. For example,
         * with gratuity support, DatecsV3 and a gratuity of 500, it picks
         * INIT_TRANSACTION_GRATUITY, or INIT_TRANSACTION if that entry is absent. Other models
         * take the gratuity command only when their config's apiStyle is Percent. The result is
         * null when the chosen key is absent.
         */
        internal fun initTransactionCommand(
            transaction: TransactionInfo,
            namedCommands: Map<String, NamedCommand>,
            cardReaderInfo: CardReaderInfo
        ): NamedCommand? =
            when (cardReaderInfo.capabilities.hasGratuitySupport) {
                true -> {
                    // The first config whose readerModel matches is used; null entries never
                    // match. With no match the type is null, so non-V3 models fall back to
                    // INIT_TRANSACTION.
                    val gratuityRequestType = transaction
                        .paymentConfiguration
                        .gratuityConfigs
                        .find { config -> config?.readerModel == cardReaderInfo.model }
                        ?.apiStyle
                    val gratuityAmount = (transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L
                    when (cardReaderInfo.model) {
                        ReaderModel.DatecsV3 ->
                            when (gratuityAmount) {
                                0L -> namedCommands["INIT_TRANSACTION"]
                                else -> namedCommands["INIT_TRANSACTION_GRATUITY"]
                                    ?: namedCommands["INIT_TRANSACTION"]

                            }
                        else -> when (gratuityRequestType) {
                            is GratuityRequestType.Percent ->
                                when (gratuityAmount) {
                                    0L -> namedCommands["INIT_TRANSACTION"]
                                    else -> namedCommands["INIT_TRANSACTION_GRATUITY"]
                                        ?: namedCommands["INIT_TRANSACTION"]
                                }
                            else -> namedCommands["INIT_TRANSACTION"]
                        }
                    }
                }
                false -> namedCommands["INIT_TRANSACTION"]
            }
        /**
         * Observer callbacks are delivered through the given events loop; unregister removes the
         * same observer instance.
         */
        fun register(eventsLoop: EventsLoop) = reader.state.addObserver(readerStateObserver, eventsLoop)
        fun unregister() = reader.state.removeObserver(readerStateObserver)
    }
}
