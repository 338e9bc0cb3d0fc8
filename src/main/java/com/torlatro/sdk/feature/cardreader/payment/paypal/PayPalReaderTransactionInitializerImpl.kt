/*
 * Drives transaction initialization for five Datecs reader models by reacting to each reader's
 * state changes. Every registered reader gets its own ReaderStateObserver, stored under a tag and
 * subscribed on the events loop. Each state it handles is answered with a command sent back to the
 * same reader. Descriptors lead to a filled-in initialization command. Confirmation or
 * cancellation leads to an authorization request over a fresh network client, and failures become
 * Failed commands. register attaches an observer and forget detaches it.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.API_VERSION_HEADERS
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.userconfig.readerNetworkTimeout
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
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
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

/**
 * Keeps one observer per tag; the map is only read or changed inside synchronized(this), in
 * register and forget.
 */
internal class PayPalReaderTransactionInitializerImpl(
    private val networkModule: NetworkModule,
    private val calendarFactory: () -> Calendar,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val merchantConfig: MerchantConfig,
    private val locationInfo: LocationInfo
): PayPalReaderTransactionInitializer {

    /**
     * Turns one reader's state stream into reader commands; it acts only between register and
     * unregister.
     */
    class ReaderStateObserver(
        private val networkModule: NetworkModule,
        private val calendarFactory: () -> Calendar,
        private val reader: Reader,
        private val translations: Translations,
        private val timeoutSec: Int,
        private val merchantConfig: MerchantConfig,
        private val locationInfo: LocationInfo
    ) {
        private val logger = Log.payPalReaderTransactionInitializer.get("")

        /**
         * Dispatches on the concrete state type; any state not listed falls to Unit, so a new
         * state needs its own branch here to have any effect.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) = when (state) {
                is TransactionReaderStates.HasDescriptors -> onHasDescriptors(state)
                is DatecsTransactionsInitializer.State.TransactionConfirmed -> onTransactionConfirmed(state)
                is DatecsTransactionsInitializer.State.TransactionCanceled -> onTransactionCanceled(state)
                is TransactionsInitializer.State.InitializationFailed -> onInitializationFailed()
                else -> Unit
            }
        }

        /**
         * Each call builds a new client with a fresh random request id and passes the same timeout
         * for all four timeout arguments.
         */
        private fun createNetworkClient(networkTimeout: Long): NetworkClient {
            val requestId = UUID.randomUUID().toString()
            logger.d("Backend request headers: ${API_VERSION_HEADERS.joinToString(", ") { (k, v) -> "$k: $v" }}")
            return networkModule.createNetworkClient(
                Service.OrchestratorPayment, Scope.Payment, API_VERSION_HEADERS, requestId,
                networkTimeout, networkTimeout, networkTimeout, networkTimeout
            )
        }

        /**
         * userConfig may be absent, so readerNetworkTimeout is called on a nullable receiver and
         * must handle null itself.
         */
        private fun findNetworkTimeout(): Long {
            val userConfig = merchantConfig.userConfig.getOrNull()
            return userConfig.readerNetworkTimeout()
        }

        private fun onHasDescriptors(state: TransactionReaderStates.HasDescriptors) {
            locationInfo.prepareLocation()

            // The context is read from the chosen command, so it can only exist once a command was
            // found.
            val initCommand = initTransactionCommand(state.transaction, state.configuration.namedCommands, state.info)

            val context = initCommand?.context

            // The checks run in order: a missing or empty command, then a missing context, then an
            // oversized amount; each sends one Failed command and stops.
            if (initCommand == null || initCommand.commands.isEmpty()) {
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

            // The amount must fit in an Int: 2147483647 passes, while 3000000000 is rejected with
            // InvalidArguments.
            if (state.transaction.amount() > Int.MAX_VALUE) {
                reader.command(
                    DatecsTransactionsInitializer.Command.Failed(
                        TransactionFailureReason.InvalidArguments(translations)
                    )
                )
                return
            }

            // A new calendar per call stamps the date and time parameters with the moment this
            // command is built.
            val calendar = calendarFactory()

            reader.command(
                DatecsTransactionsInitializer.Command.RunCommand(initCommand.commands[0].builder().apply {
                    param("YYMMDD", calendar.YYMMDD)
                    param("HHMMSS", calendar.HHMMSS)
                    param("TIMEOUT", timeoutSec)
                    param("AMOUNT", NumericSequence.of(state.transaction.amount()))
                    param("GRATUITY_AMOUNT", NumericSequence.of((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L))
                    param("TYPE", if (state.transaction.cardEntryStatus == CardEntryStatus.ScaChallenge) TRANSACTION_TYPE_SCA_CHALLENGE else TRANSACTION_TYPE_NO_SCA_CHALLENGE)
                }, context)
            )
        }

        private fun onInitializationFailed() {
            reader.command(
                DatecsTransactionsInitializer.Command.Failed(
                    TransactionFailureReason.InitializationFailed(translations)
                )
            )
        }

        /**
         * Sends the same RequestAuth that a confirmation sends, carrying the transaction id, the
         * reader's response and a new network client.
         */
        private fun onTransactionCanceled(state: DatecsTransactionsInitializer.State.TransactionCanceled) {
            val networkClient = createNetworkClient(findNetworkTimeout())
            reader.command(
                DatecsTransactionsInitializer.Command.RequestAuth(
                    state.transaction.id,
                    TransactionConfig(state.context, state.descriptors, state.method, networkClient),
                    state.response
                )
            )
        }

        private fun onTransactionConfirmed(state: DatecsTransactionsInitializer.State.TransactionConfirmed) {
            val networkClient = createNetworkClient(findNetworkTimeout())
            reader.command(
                DatecsTransactionsInitializer.Command.RequestAuth(
                    state.transaction.id,
                    TransactionConfig(state.context, state.descriptors, state.method, networkClient),
                    state.response
                )
            )
        }

        /**
         * Picks which named command starts the transaction. For example, a DatecsV3 with gratuity
         * support and a gratuity of 150 gets INIT_TRANSACTION_GRATUITY, or INIT_TRANSACTION if
         * that entry is missing; with a gratuity of 0 it gets INIT_TRANSACTION. Returns null when
         * the chosen keys are absent from the map.
         */
        internal fun initTransactionCommand(
            transaction: TransactionInfo,
            namedCommands: Map<String, NamedCommand>,
            cardReaderInfo: CardReaderInfo
        ): NamedCommand? {
            // A reader without gratuity support always uses the plain command, whatever the
            // gratuity amount.
            if (!cardReaderInfo.capabilities.hasGratuitySupport) return namedCommands["INIT_TRANSACTION"]

            // Takes the apiStyle of the first gratuity config for this reader model, or null if
            // none matches; null entries never match.
            val style = transaction.paymentConfiguration.gratuityConfigs.find { it?.readerModel == cardReaderInfo.model }?.apiStyle
            val amount = (transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L

            return when (cardReaderInfo.model) {
                ReaderModel.DatecsV3 -> when (amount) {
                    0L -> namedCommands["INIT_TRANSACTION"]
                    else -> namedCommands["INIT_TRANSACTION_GRATUITY"] ?: namedCommands["INIT_TRANSACTION"]
                }
                else -> when (style) {
                    is GratuityRequestType.Percent -> when (amount) {
                        0L -> namedCommands["INIT_TRANSACTION"]
                        else -> namedCommands["INIT_TRANSACTION_GRATUITY"] ?: namedCommands["INIT_TRANSACTION"]
                    }
                    else -> namedCommands["INIT_TRANSACTION"]
                }
            }
        }

        /**
         * Observer callbacks run on the given events loop.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

    /**
     * Keyed by the caller's tag; LinkedHashMap keeps tags in insertion order.
     */
    private val observers = LinkedHashMap<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The removal happens under the lock and unregister runs outside it; an unknown tag does
        // nothing.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only these five models are handled; any other model returns silently and stores nothing.
        when (model) {
            ReaderModel.DatecsV1,
            ReaderModel.DatecsV2,
            ReaderModel.DatecsTouchV1,
            ReaderModel.DatecsTerminal2,
            ReaderModel.DatecsV3 -> Unit
            else -> return
        }

        val observer = synchronized(this) {
            // A tag can hold only one observer; registering it again throws instead of replacing
            // the first.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(
                networkModule, calendarFactory, reader, translations, TRANSACTION_TIMEOUT_SEC,
                merchantConfig, locationInfo
            ).also { o -> observers[tag] = o }
        }

        // The observer is already in the map before it subscribes to the reader.
        observer.register(eventsLoop)
    }

}
