/*
 * Connects the headless reader and payment API to the card reader internals. The plugin handles
 * reader discovery, pairing, forgetting, listing paired readers, starting payments and streaming
 * offline payment events. Every action goes through execute, which runs its handler inside a scope
 * limited to one parallel task, so handlers never overlap. The plugin keeps one discovery session
 * at a time, one paired-reader manager shared by pairing and payments, and one lazily created
 * events loop shared by all payment sessions. The top-level functions convert PayPal offline
 * events and failure reasons into the public offline payment types.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import android.os.PowerManager
import com.torlatro.sdk.OfflinePaymentEvent
import com.torlatro.sdk.PaymentParameters
import com.torlatro.sdk.PaymentSession
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.supportedReaders
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.UnpairedConnectedReadersRepository
import com.torlatro.sdk.headless.HeadlessAction
import com.torlatro.sdk.headless.HeadlessPlugin
import com.torlatro.sdk.headless.HeadlessResult
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.DiscoveredReader
import com.torlatro.sdk.headless.readers.DiscoverySession
import com.torlatro.sdk.headless.readers.PairedReader
import com.torlatro.sdk.headless.readers.PairedReaders
import com.torlatro.sdk.headless.readers.PairingSession
import com.torlatro.sdk.ui.UIStateManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass
import com.torlatro.sdk.OfflinePaymentForwardFailure
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent

/**
 * A null userConfig makes discovery fall back to DatecsV3. A null offlinePaymentManager makes the
 * OfflinePaymentEvents action throw instead of returning a flow. A null uiStateManager means
 * payment sessions are not observed for UI state.
 */
internal class CardReaderHeadlessPlugin(
    private val pairingManager: PairingManager,
    private val connectedReadersRepository: UnpairedConnectedReadersRepository,
    private val transactionsManager: TransactionsManager,
    private val userConfig: UserConfig?,
    private val offlinePaymentManager: PayPalOfflinePaymentManager?,
    private val uiStateManager: UIStateManager? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val datadogUtil: DatadogUtil,
    private val analyticsReporter: HeadlessDiscoveryAnalyticsReporter,
    private val readerPowerManager: PowerManager
) : HeadlessPlugin {

    /**
     * With limitedParallelism(1), handlers that execute runs in this scope's context run one at a
     * time, even on the IO dispatcher.
     */
    private val pluginScope = TorlatroScope.scope("CardReaderHeadless", dispatcher = dispatcher.limitedParallelism(1))

    /**
     * This single instance serves listing, pairing cleanup, forgetting and payment sessions, so
     * they all see the same paired-reader state.
     */
    private val readerManager = PairedHeadlessReaderManager(
        managerThread = EventsLoop.background,
        pairingManager = pairingManager,
        datadogUtil = datadogUtil
    )

    /**
     * Lazily created EventsLoop shared by all CardReaderHeadlessPaymentSessions started by this plugin.
     */
    private val paymentsEventsLoop: EventsLoop by lazy {
        EventsLoop.create("payment-session")
    }

    /**
     * Holds the only discovery session the plugin tracks. It is replaced on each discover call and
     * cleared through onDiscoverySessionStopped.
     */
    private var currentDiscoverySession: ReaderScannerDiscoverySession? = null

    /**
     * Stops any running session before building a new one, so two scanners never run under this
     * plugin at once.
     */
    private fun handleDiscover(connectionTypes: Set<ConnectionType>): DiscoverySession {
        currentDiscoverySession?.stop()
        connectionTypes.trackDatadogDiscoveryStartedAction(datadogUtil)
        // Converts configured reader names to ReaderModel values and drops names that valueOf
        // rejects. For example, ["DatecsV3", "Foo"] becomes [DatecsV3]. A null config, an empty
        // list or a list with only unknown names falls back to [DatecsV3].
        val readers = userConfig?.supportedReaders()
            ?.let { readerNames ->
                readerNames.mapNotNull { runCatching { ReaderModel.valueOf(it) }.getOrNull() }
                    .takeIf { it.isNotEmpty() }
            }
            ?: listOf(ReaderModel.DatecsV3)

        val session = ReaderScannerDiscoverySession(
            connectionTypes,
            pairingManager,
            connectedReadersRepository,
            readers,
            ::onDiscoverySessionStopped,
            analyticsReporter
        )
        currentDiscoverySession = session
        return session
    }

    /**
     * Passed to the session as a callback, so a session that stops clears the plugin's reference
     * to it.
     */
    private fun onDiscoverySessionStopped() {
        currentDiscoverySession = null
    }

    /**
     * Pairing stops discovery first. The paired-readers source is captured now, but its value is
     * read only when pairing finalizes. At that point every paired reader whose tag differs from
     * the new reader's address is forgotten, which leaves only the newly paired one.
     */
    private fun handlePair(reader: DiscoveredReader): PairingSession {
        currentDiscoverySession?.stop()
        val pairedReaders = readerManager.observePairedReaders()
        return ReaderSettingsPairingSession(
            deviceToPair = reader,
            pairingManager = pairingManager,
            datadogUtil = datadogUtil,
            onFinalize = {
                pairedReaders.value.readers.forEach { paired ->
                    if (paired.tag != reader.address) {
                        readerManager.forget(paired)
                    }
                }
            }
        )
    }

    /**
     * Forgets through the shared manager before recording the forget action in Datadog.
     */
    private fun handleForget(reader: PairedReader) {
        readerManager.forget(reader)
        reader.trackDatadogForgetAction(datadogUtil)
    }

    private fun handlePairedReaders(): Flow<PairedReaders> = readerManager.observePairedReaders()

    /**
     * Each call builds a new session, but all sessions share paymentsEventsLoop and readerManager.
     * The UI state manager, when present, observes the session before it is returned.
     */
    private fun handleStartPayment(paymentParameters: PaymentParameters): PaymentSession {
        val session = CardReaderHeadlessPaymentSession(
            parameters = paymentParameters,
            transactionsManager = transactionsManager,
            readerManager = readerManager,
            eventsLoop = paymentsEventsLoop,
            datadogUtil = datadogUtil,
            powerManager = readerPowerManager
        )
        uiStateManager?.observePaymentSession(session)
        return session
    }

    /**
     * The exception is thrown inside execute, so it reaches the caller instead of becoming a
     * HeadlessResult. Events that toOfflinePaymentEvent maps to null are dropped by mapNotNull.
     */
    private fun handleOfflinePaymentEvents(): Flow<OfflinePaymentEvent> {
        val offlinePaymentEventFlow = offlinePaymentManager?.offlinePaymentEventFlow
            ?: throw IllegalStateException("This api is only for paypal payments")
        return offlinePaymentEventFlow.mapNotNull { it.toOfflinePaymentEvent() }
    }

    /**
     * Lists the same six action classes that execute handles. A new get() builds a fresh set on
     * every read.
     */
    override val capabilities: Set<KClass<out HeadlessAction<*>>>
        get() = setOf(
            HeadlessAction.Readers.PairedReaders::class,
            HeadlessAction.Readers.Discover::class,
            HeadlessAction.Readers.Pair::class,
            HeadlessAction.Readers.Forget::class,
            HeadlessAction.Payments.StartPayment::class,
            HeadlessAction.Payments.OfflinePaymentEvents::class
        )

    /**
     * PairedReaders is matched by equality because it is an object. The other actions are matched
     * by type so their payloads can be read. Any action not listed here returns unsupported
     * instead of throwing.
     */
    override suspend fun <T> execute(action: HeadlessAction<out T>): HeadlessResult<out T> {
        return withContext(pluginScope.coroutineContext) {
            when (action) {
                HeadlessAction.Readers.PairedReaders -> HeadlessResult.success(handlePairedReaders())
                is HeadlessAction.Readers.Discover -> HeadlessResult.success(
                    handleDiscover(action.connectionTypes)
                )

                is HeadlessAction.Readers.Pair -> HeadlessResult.success(
                    handlePair(action.reader)
                )

                is HeadlessAction.Readers.Forget -> HeadlessResult.success(
                    handleForget(action.reader)
                )

                is HeadlessAction.Payments.StartPayment -> HeadlessResult.success(
                    handleStartPayment(action.parameters)
                )

                is HeadlessAction.Payments.OfflinePaymentEvents -> HeadlessResult.success(
                    handleOfflinePaymentEvents()
                )

                else -> HeadlessResult.unsupported()
            }
        }
    }
}

internal const val LIMIT_PAIRED_READER_COUNT = true

/**
 * Maps authorizationRequestId to paymentId and traceId to paymentUUID. Stored, Forwarded,
 * ForwardFailed and Expired are converted. Any other event subtype gives null, which the offline
 * event flow then skips.
 */
internal fun PayPalOfflinePaymentEvent.toOfflinePaymentEvent(): OfflinePaymentEvent? =
    when (this) {
        is PayPalOfflinePaymentEvent.Stored -> OfflinePaymentEvent.Stored(
            paymentId = this.authorizationRequestId,
            storedAtMs = this.storedAtMs,
        )
        is PayPalOfflinePaymentEvent.Forwarded -> OfflinePaymentEvent.Forwarded(
            paymentId = this.authorizationRequestId,
            forwardedAtMs = this.forwardedAtMs,
            paymentUUID = this.traceId,
        )
        is PayPalOfflinePaymentEvent.ForwardFailed -> OfflinePaymentEvent.ForwardFailure(
            paymentId = this.authorizationRequestId,
            paymentUUID = this.traceId,
            reason = this.reason.toOfflinePaymentForwardFailure(),
        )
        is PayPalOfflinePaymentEvent.Expired -> OfflinePaymentEvent.Expired(
            paymentId = this.authorizationRequestId,
        )
        else -> null
    }

/**
 * Each known backend or network reason maps to its counterpart, and RejectedByBackend keeps its
 * errorCode. An offline Unknown keeps its error text. Any other reason becomes Unknown carrying
 * the reason's toString().
 */
internal fun TransactionFailureReason.toOfflinePaymentForwardFailure(): OfflinePaymentForwardFailure =
    when (this) {
        is TransactionFailureReason.AuthRequired -> OfflinePaymentForwardFailure.AuthRequired
        is TransactionFailureReason.NetworkError -> OfflinePaymentForwardFailure.NetworkError
        is TransactionFailureReason.NetworkTimeout -> OfflinePaymentForwardFailure.NetworkTimeout
        is TransactionFailureReason.PermissionDenied -> OfflinePaymentForwardFailure.PermissionDenied
        is TransactionFailureReason.TooManyRequests -> OfflinePaymentForwardFailure.TooManyRequests
        is TransactionFailureReason.RejectedByBackend -> OfflinePaymentForwardFailure.RejectedByBackend(errorCode = errorCode)
        is TransactionFailureReason.ServerError -> OfflinePaymentForwardFailure.ServerError
        is OfflineTransactionFailureReason.Unknown -> OfflinePaymentForwardFailure.Unknown(reason = error)
        else -> OfflinePaymentForwardFailure.Unknown(reason = this.toString())
    }
