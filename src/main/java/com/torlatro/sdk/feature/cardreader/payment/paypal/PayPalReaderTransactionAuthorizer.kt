package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidationResult
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.PostOnlineAuthError
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.setPostOnlineAuthError
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.authorizationRequestId
import com.torlatro.sdk.feature.cardreader.payment.cardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.transaction
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.DeclineReason
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiRequest
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiResponseCallback
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiResult
import com.torlatro.sdk.feature.cardreader.payment.network.PaymentAction
import com.torlatro.sdk.feature.cardreader.payment.network.PaymentOutcome
import com.torlatro.sdk.feature.cardreader.payment.network.requestHeaders
import com.torlatro.sdk.feature.cardreader.payment.network.toJson
import com.torlatro.sdk.feature.cardreader.payment.network.toApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackPaymentRecord
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.toOfflineFallbackReason
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStorePaymentResult
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.toOfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.VerifyOnlineAuthEventResult
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.toOfflineReceiptData
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.util.Calendar

/**
 * Created on first use and logged under the transaction logger's tag.
 */
internal val Log.Companion.PayPalReaderTransactionAuthorizer by lazy { Log.transaction["PayPalReaderTransactionAuthorizer"] }

/**
 * A null receiver and any unlisted reason both map to "Other". ServerError and
 * TokenRetrievalFailure are matched by type, so their contents are not included in the string.
 */
internal fun OrderApiFailureReason?.toOfflineFallbackReason(): String = when (this) {
    OrderApiFailureReason.NetworkError -> "NetworkError"
    OrderApiFailureReason.NetworkTimeout -> "NetworkTimeout"
    OrderApiFailureReason.UnlikelyToSucceedInTime -> "UnlikelyToSucceedInTime"
    is OrderApiFailureReason.ServerError -> "ServerError"
    is OrderApiFailureReason.TokenRetrievalFailure -> "TokenRetrievalFailure"
    OrderApiFailureReason.TooManyRequests -> "TooManyRequests"
    else -> "Other"
}

internal class PayPalReaderTransactionAuthorizer(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val profile: State<UserConfig>,
    private val reporter: TransactionAnalyticsReporter,
    private val calendarFactory: () -> Calendar,
    private val offlinePaymentManager: PayPalOfflinePaymentManager,
) : ReaderStateManager {
    /**
     * Keyed by reader tag. Guarded by synchronized(this) in register and forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The map entry is removed under the lock but unregistered outside it. An unknown tag is a
        // no-op.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            // A tag may be registered only once. forget must be called before reusing it.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(
                tag,
                reader,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                translations,
                profile,
                reporter,
                calendarFactory,
                offlinePaymentManager,
                offlinePaymentManager.smartOfflineFallbackManager,
            ).apply {
                // Stored under the lock, while observer registration on the events loop happens
                // after the lock is released.
                observers[tag] = this
            }
        }.register(eventsLoop)
    }

    /**
     * Per-reader observer. It reacts to authorizer states by sending the next command to the
     * reader, and tracks the latest UserConfig.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val userConfigState: State<UserConfig>,
        private val reporter: TransactionAnalyticsReporter,
        private val calendarFactory: () -> Calendar,
        private val offlinePaymentManager: PayPalOfflinePaymentManager,
        private val smartOfflineFallbackManager: SmartOfflineFallbackManager,
    ) {
        private val logger = Log.PayPalReaderTransactionAuthorizer[tag]

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // ReaderState values other than the listed authorizer states are ignored.
                when (state) {
                    is TransactionAuthorizerState.Required -> onRequired(state)
                    is TransactionAuthorizerState.Batch -> onBatch(state)
                    is TransactionAuthorizerState.FastContactlessApproved -> onFastContactlessApproved(state)
                    is TransactionAuthorizerState.FastContactlessFinishTxFailed -> onFastContactlessFinishTxFailed(state)
                    is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> onFastContactlessDisplayApprovedMessageFailed(
                        state
                    )

                    is TransactionAuthorizerState.FastContactlessDeclined -> onFastContactlessDeclinedPayload(state)
                    is TransactionAuthorizerState.OfflineTxCompleted -> onOfflineTxCompleted(state)
                    is TransactionAuthorizerState.OfflineTxCompleteFailed -> onOfflineTxCompleteFailed(state)
                    is TransactionAuthorizerState.OfflineParseOnlineAuthEventDone -> onParseOnlineAuthEventResult(
                        state
                    )
                }
            }
        }

        /**
         * Null until the first UserConfig arrives. Calls made before then pass a null config or
         * merchant id.
         */
        private var userConfig: UserConfig? = null
        private val userConfigObserver = object : StateObserver<UserConfig> {
            override fun onNext(state: UserConfig) {
                userConfig = state
            }
        }

        /**
         * Returns true only when FinishOfflineAuth has been sent to the reader. With
         * isSmartFallback every false path leaves the reader without a command, so the caller can
         * still go online. Without it every false path has already failed or declined the
         * transaction on the reader.
         */
        private fun attemptSwitchToOfflinePayment(
            readerInfo: CardReaderInfo,
            onlineAuthEvent: List<ByteArray>,
            transactionInfo: TransactionInfo,
            config: TransactionConfig,
            apiFailureReason: OrderApiFailureReason,
            apiFailureTraceId: String?,
            isSmartFallback: Boolean,
        ): Boolean {
            // Validate if the payment can be performed offline
            offlinePaymentManager.validateOfflineTransaction(transactionInfo, readerInfo.model, true)
                .let { offlineValidationResult ->
                    when (offlineValidationResult) {
                        is OfflineTransactionValidationResult.Failed -> {
                            logger.d("[SAF] Offline validation failed: ${offlineValidationResult.reason}")

                            offlinePaymentManager.emitOfflinePaymentEvent(
                                PayPalOfflinePaymentEvent.FallbackFailed(
                                    authorizationRequestId = transactionInfo.authorizationRequestId().toString(),
                                    reason = offlineValidationResult.reason,
                                )
                            )

                            // Both branches yield false. Only the non-smart branch fails the
                            // reader, using the online failure reason derived from the API failure
                            // and its trace id.
                            return when (isSmartFallback) {
                                true -> {
                                    // Offline fallback failed, Smart fallback behavior - Try online again (return false)
                                    false
                                }

                                false -> {
                                    // Offline fallback failed fail TX (return false)
                                    reader.command(
                                        TransactionAuthorizerReaderCommand.Failed(
                                            transactionInfo.id,
                                            apiFailureReason.toOnlineTransactionFailureReason(
                                                translations, apiFailureTraceId, logger
                                            ),
                                            false
                                        )
                                    )
                                    return false
                                }
                            }
                        }

                        is OfflineTransactionValidationResult.Ok -> {
                            logger.d("[SAF] Offline validation passed, switch to offline payment")

                            // This event is emitted before the entry-mode and auth-event checks
                            // below, so it can be followed by a decline or failure instead of
                            // FinishOfflineAuth.
                            offlinePaymentManager.emitOfflinePaymentEvent(
                                PayPalOfflinePaymentEvent.FallbackToOffline(
                                    authorizationRequestId = transactionInfo.authorizationRequestId().toString(),
                                    reason = apiFailureReason.toOfflineFallbackReason(logger),
                                )
                            )
                        }
                    }
                }

            // Check if the entry mode is supported
            val cardEntryMode = config.method.cardEntryMode(model = readerInfo.model)
            // Checked against the payment configuration for this reader model and the card entry
            // mode of the configured method.
            offlinePaymentManager.isEntryModeSupported(
                paymentConfiguration = transactionInfo.paymentConfiguration,
                readerModel = readerInfo.model,
                entryMode = cardEntryMode
            ).let { isEntryModeSupported ->
                if (!isEntryModeSupported) {
                    if (isSmartFallback) {
                        // Try again next time (return false)
                        return false
                    }

                    onOfflineTxDeclinedBySDK(
                        transactionInfo,
                        readerInfo,
                        config.descriptors.orEmpty(),
                        onlineAuthEvent,
                        OfflineTransactionFailureReason.OfflineCemCheckFailed(translations),
                        MerchantDeclineReason.ENTRY_MODE
                    )

                    return false
                }

                logger.d("[SAF] Checking entry mode: cem='$cardEntryMode' is supported")
            }

            // Complete offline payment authorization
            if (onlineAuthEvent.isEmpty()) {
                if (isSmartFallback) {
                    // Try again next time (return false)
                    return false
                }

                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        transactionInfo.id,
                        OfflineTransactionFailureReason.OfflineReaderResponseInvalid(translations),
                        false
                    )
                )
                return false
            } else {
                reader.command(
                    TransactionAuthorizerReaderCommand.FinishOfflineAuth(
                        transactionInfo,
                        config,
                        onlineAuthEvent
                    )
                )
            }

            return true

        }

        /**
         * Builds the PayPal order request and posts it to /v1/orders. The callback receives both
         * the request that was sent and the parsed result.
         */
        private fun createOrderRequest(
            purchaseInfo: PayPalOrderTxPurchaseInfo,
            descriptors: List<ByteArray>,
            networkClient: NetworkClient,
            readerResponse: List<ByteArray>,
            cachedOrderApiData: CachedOrderApiData? = null,
            useCustomTimeout: Boolean,
            callback: (OrderApiRequest, OrderApiResult) -> Unit,
        ) {
            val cachedLocation = locationInfo.cachedLocation
            // merchantId is null until the first UserConfig has been observed.
            val orderRequest = buildPayPalOrderApiRequest(
                purchaseInfo,
                descriptors,
                readerResponse,
                cachedLocation,
                cachedOrderApiData,
                isOffline = false,
                calendarFactory = calendarFactory,
                merchantId = userConfig?.principalId(),
            )

            val authRequestId = purchaseInfo.authorizationRequestId.toString()

            logger.d("[Order] Backend header: Auth-Request-Id: $authRequestId")

            val body = orderRequest.toJson()

            val headers = requestHeaders {
                merchantId(userConfig?.principalId())
            }

            // The reader is told a fast contactless request is in flight before the network call
            // is made.
            reader.command(TransactionAuthorizerReaderCommand.FastContactlessRequest(purchaseInfo.id))

            val responseCallback = OrderApiResponseCallback(logger) {
                callback(orderRequest, it)
            }

            // The shorter timeout applies only when both the card and the payment are valid for
            // offline. This lets a slow backend be abandoned in time for offline fallback.
            // offlineFallbackTimeout is in seconds. For example, 5 gives 5000 ms for both connect
            // and read.
            if (useCustomTimeout) {
                logger.d("[Order] payment is valid for offline processing, using network timeout ${purchaseInfo.offlineFallbackTimeout}")
                logger.d("[Order] App -> Backend $body")
                networkClient.request(
                    path = "/v1/orders",
                    json = body,
                    callback = responseCallback,
                    headers = headers,
                    connectionTimeout = purchaseInfo.offlineFallbackTimeout * 1000L,
                    readTimeout = purchaseInfo.offlineFallbackTimeout * 1000L
                )
            } else {
                logger.d("[Order] payment is NOT valid for offline processing, using default network timeout")
                logger.d("[Order] App -> Backend $body")
                networkClient.request(
                    path = "/v1/orders",
                    json = body,
                    callback = responseCallback,
                    headers = headers,
                )
            }
        }

        /**
         * Result of handleNetworkFailureWithOfflineFallback. Only OfflineSwitchFailed leaves the
         * reader without a command from that call.
         */
        sealed class OfflineFallbackSwitchResult {
            object OfflineSwitchSuccess : OfflineFallbackSwitchResult()
            object RegisteredDeclinedBySDK : OfflineFallbackSwitchResult()
            object OfflineSwitchFailed : OfflineFallbackSwitchResult()
        }

        private fun handleNetworkFailureWithOfflineFallback(
            readerState: TransactionAuthorizerState.Required,
            purchaseInfo: PayPalOrderTxPurchaseInfo,
            orderApiFailureReason: OrderApiFailureReason,
            isSmartFallback: Boolean,
            apiFailureTraceId: String?
        ): OfflineFallbackSwitchResult {
            // A canceled transaction is stored as an SDK decline and failed on the reader in both
            // smart and non-smart modes. RegisteredDeclinedBySDK tells the caller the reader has
            // already been commanded.
            if (readerState.transaction.isCanceled) {
                logger.d("[Order] Trying offline fallback, tx is canceled, store declined offline")

                onOfflineTxDeclinedBySDK(
                    readerState.transaction,
                    readerState.info,
                    readerState.transactionConfig.descriptors.orEmpty(),
                    readerState.response,
                    TransactionFailureReason.CanceledByReader(translations),
                    MerchantDeclineReason.READER
                )
                logger.d("[Order] TX cancelled by reader, abort")
                return OfflineFallbackSwitchResult.RegisteredDeclinedBySDK
            } else {
                logger.d("[Order] Trying offline fallback")

                // The cast relies on PayPalOrderTxPurchaseInfo also being a TransactionInfo.
                val switchedToOfflinePayment = attemptSwitchToOfflinePayment(
                    readerState.info,
                    readerState.response,
                    purchaseInfo as TransactionInfo,
                    readerState.transactionConfig,
                    orderApiFailureReason,
                    apiFailureTraceId,
                    isSmartFallback
                )

                // The fallback is reported only once FinishOfflineAuth has actually been sent.
                if (switchedToOfflinePayment) {
                    reportOfflineFallback(isSmartFallback, orderApiFailureReason, purchaseInfo)
                    return OfflineFallbackSwitchResult.OfflineSwitchSuccess
                }
                return OfflineFallbackSwitchResult.OfflineSwitchFailed
            }
        }

        /**
         * Returns true when the device reports no connection. In that case
         * handleNetworkFailureWithOfflineFallback runs with isSmartFallback false, so the reader
         * has always been given a command (offline finish, failure or decline) and the caller must
         * not send an order request.
         */
        private fun handleNoConnectivity(
            readerState: TransactionAuthorizerState.Required,
            purchaseInfo: PayPalOrderTxPurchaseInfo,
        ): Boolean {
            if (networkModule.connection is Connection.Disconnected) {
                // The switch result is ignored because with isSmartFallback false every outcome
                // has already commanded the reader.
                handleNetworkFailureWithOfflineFallback(
                    readerState = readerState,
                    purchaseInfo = purchaseInfo,
                    orderApiFailureReason = OrderApiFailureReason.NetworkError,
                    isSmartFallback = false,
                    apiFailureTraceId = null,
                )
                return true
            }
            return false
        }

        /**
         * Stores the offline-approved payment and then approves on the reader with the payload the
         * store returns. A store failure or any exception fails the transaction instead, so the
         * reader is never approved without a stored record.
         */
        private fun offlineApproved(
            readerInfo: CardReaderInfo,
            transaction: TransactionInfo,
            txConfig: TransactionConfig,
            onlineAuthEvent: List<ByteArray>,
            result: OfflineReceiptData
        ) {
            try {
                logger.d("[Order] Store PayPal offline payment ${transaction.id}")
                when (
                    val storeResult = offlinePaymentManager.storeOfflinePayment(
                        userConfig = userConfig,
                        readerInfo = readerInfo,
                        transactionInfo = transaction,
                        txConfig = txConfig,
                        platform = platform,
                        onlineAuthEvent = onlineAuthEvent,
                        offlineReceiptData = result,
                        location = locationInfo.cachedLocation,
                        calendarFactory = calendarFactory,
                    )
                ) {
                    is PayPalStorePaymentResult.Stored -> {
                        // The approval uses the payload produced by storing, not one built here.
                        reader.command(TransactionReaderCommands.Approved(transaction.id, storeResult.approvedPayload))
                    }

                    is PayPalStorePaymentResult.Failed -> {
                        logger.e("Store offline Tx Failed: ${storeResult.reason}")
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                transaction.id,
                                storeResult.reason.toOfflineTransactionFailureReason(translations),
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                logger.e("Store offline Tx Failed", e)
                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        transaction.id, OfflineTransactionFailureReason.OfflineReaderResponseInvalid(translations)
                    )
                )
            }
        }

        /**
         * Runs the batch one command per state update. The number of results so far is the index
         * of the next command. For example, 1 result of 2 commands runs commands[1]. Every command
         * must be a ParametrisedCommand or the cast throws.
         */
        private fun onBatch(readerState: TransactionAuthorizerState.Batch) {
            val index = readerState.results.size
            if (index < readerState.commands.size) {
                val command = readerState.commands[index]
                reader.command(
                    TransactionAuthorizerReaderCommand.RunCommand(
                        readerState.transaction.id,
                        (command as ParametrisedCommand).builder()
                    )
                )
            } else {
                val approvedPayload = readerState.approvedPayload
                val declinedPayload = readerState.declinedPayload
                // Once every command has run, an approved payload takes precedence over a declined
                // one. With neither, the batch just ends.
                val setCommand = if (approvedPayload != null) {
                    // DatecsTouchV1 is finished directly (BatchDone or Failed) rather than through
                    // the on-hold fast contactless commands used for other models.
                    if (readerState.info.model == ReaderModel.DatecsTouchV1) {
                        TransactionAuthorizerReaderCommand.BatchDone(readerState.transaction.id)
                    } else {
                        TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold(
                            readerState.transaction.id,
                            approvedPayload
                        )
                    }
                } else null
                val errCommand = if (declinedPayload != null) {
                    if (readerState.info.model == ReaderModel.DatecsTouchV1) {
                        TransactionAuthorizerReaderCommand.Failed(
                            readerState.transaction.id,
                            TransactionFailureReason.CanceledByBackend(
                                declinedPayload.title,
                                declinedPayload.description,
                                declinedPayload.result,
                                declinedPayload.transactionId
                            )
                        )
                    } else {
                        TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold(
                            readerState.transaction,
                            declinedPayload
                        )
                    }
                } else null
                when {
                    setCommand != null -> reader.command(setCommand)
                    errCommand != null -> reader.command(errCommand)
                    else -> reader.command(TransactionAuthorizerReaderCommand.BatchDone(readerState.transaction.id))
                }
            }
        }

        private fun onFastContactlessApproved(readerState: TransactionAuthorizerState.FastContactlessApproved) {
            reader.command(
                TransactionReaderCommands.Approved(
                    readerState.transaction.id,
                    readerState.approvedPayload
                )
            )
        }

        /**
         * Maps a backend decline to a restart or a failure. Title and description are translated
         * to the device locale, and a canceled transaction is reported as CanceledByBackend rather
         * than BackendError.
         */
        private fun onFastContactlessDeclinedPayload(state: TransactionAuthorizerState.FastContactlessDeclined) {
            val transaction = state.transaction
            val declinedPayload = state.declinedPayload

            val title = translations.translate(Translations.LocaleSource.Device, declinedPayload.title)
            val description = translations.translate(Translations.LocaleSource.Device, declinedPayload.description)

            val failureReason = if (transaction.isCanceled) {
                TransactionFailureReason.CanceledByBackend(
                    title,
                    description,
                    declinedPayload.result,
                    declinedPayload.transactionId
                )
            } else {
                TransactionFailureReason.BackendError(
                    title,
                    description,
                    declinedPayload.result,
                    declinedPayload.transactionId
                )
            }

            when {
                // A timeout restarts with the transaction unchanged, but only when
                // restartOnTimeout is set. Otherwise a timeout falls to the plain failure below.
                declinedPayload.result == DeclineReason.TRANSACTION_TIMEOUT.value &&
                        transaction.restartOnTimeout ->
                    reader.command(
                        TransactionAuthorizerReaderCommand.FastContactlessRestart(
                            transaction,
                            failureReason
                        )
                    )

                // An SCA challenge or too many consecutive contactless taps restart with the entry
                // status set to ScaChallenge.
                declinedPayload.result == DeclineReason.SCA_CHALLENGE.value ||
                        declinedPayload.result == DeclineReason.CONTACTLESS_TOO_MANY_CONSECUTIVE_TX.value ->
                    reader.command(
                        TransactionAuthorizerReaderCommand.FastContactlessRestart(
                            transaction.mutate(CardEntryStatus.ScaChallenge),
                            failureReason
                        )
                    )

                else ->
                    reader.command(
                        TransactionAuthorizerReaderCommand.FastContactlessFailed(
                            transaction.id,
                            failureReason
                        )
                    )
            }
        }

        /**
         * The reader could not show the approved message, but the payment is still approved and
         * the transaction is reported as completed detached from the reader.
         */
        private fun onFastContactlessDisplayApprovedMessageFailed(
            readerState: TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed
        ) {
            val transactionId = readerState.transaction.id
            val approvedPayload = readerState.approvedPayload

            // The payment is still approved. The error is set on the payload before it is sent, so
            // it travels with the approval.
            approvedPayload.setPostOnlineAuthError(PostOnlineAuthError.DISPLAY_SCREEN_ERROR)

            reader.command(
                TransactionReaderCommands.Approved(
                    transactionId,
                    approvedPayload
                )
            )

            reporter.report(TransactionAnalyticsReporter.Event.FcCompletedDetachedFromReader(readerState.transaction))
        }

        private fun onFastContactlessFinishTxFailed(state: TransactionAuthorizerState.FastContactlessFinishTxFailed) {
            val transactionId = state.transaction.id
            val approvedPayload = state.approvedPayload

            // The payment is still approved and flagged with the finish error. Unlike the display
            // failure, no analytics event is sent.
            approvedPayload.setPostOnlineAuthError(PostOnlineAuthError.FINISH_TX_ERROR)

            reader.command(
                TransactionReaderCommands.Approved(
                    transactionId,
                    approvedPayload
                )
            )
        }

        /**
         * Reported as canceled by the reader, without retry.
         */
        private fun onOfflineTxCompleteFailed(state: TransactionAuthorizerState.OfflineTxCompleteFailed) {
            reader.command(
                TransactionAuthorizerReaderCommand.Failed(
                    state.transaction.id,
                    OfflineTransactionFailureReason.OfflineCanceledByReader(translations),
                    false
                )
            )
        }

        private fun onOfflineTxCompleted(state: TransactionAuthorizerState.OfflineTxCompleted) {
            reader.command(
                TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent(
                    state.transaction,
                    state.transactionConfig,
                    state.onlineAuthEvent
                )
            )
        }

        /**
         * Records an offline payment declined by the SDK and fails the transaction without retry.
         * A storage exception is only logged, and the reader is failed either way.
         */
        private fun onOfflineTxDeclinedBySDK(
            transactionInfo: TransactionInfo,
            readerInfo: CardReaderInfo,
            descriptors: List<ByteArray>,
            readerEvent: List<ByteArray>,
            failureReason: TransactionFailureReason,
            declinedReason: MerchantDeclineReason,
        ) {
            try {
                offlinePaymentManager.storeDeclinedOfflinePayment(
                    userConfig = userConfig,
                    readerInfo = readerInfo,
                    transactionInfo = transactionInfo,
                    readerEvent = readerEvent,
                    descriptors = descriptors,
                    declineReason = declinedReason,
                    platform = platform,
                    location = locationInfo.cachedLocation,
                    calendarFactory = calendarFactory,
                )
            } catch (e: Exception) {
                logger.e("Store declined offline Tx Failed", e)
            }
            reader.command(
                TransactionAuthorizerReaderCommand.Failed(transactionInfo.id, failureReason, false)
            )
        }

        /**
         * Final step of the offline flow: OfflineTxCompleted asks the reader to parse the auth
         * event, and this handles the parsed result. Each verification failure becomes an SDK
         * decline with a matching merchant reason. Only Ok stores and approves.
         */
        private fun onParseOnlineAuthEventResult(state: TransactionAuthorizerState.OfflineParseOnlineAuthEventDone) {
            val readerInfo = state.info
            val transaction = state.transaction
            val txConfig = state.transactionConfig
            // The first config whose reader model matches is used. It is null when none matches,
            // and verifyOnlineAuthEvent receives that null.
            val offlineConfig = transaction.paymentConfiguration.offlineConfigs.find {
                it?.readerModel == readerInfo.model
            }
            val result = state.result.verifyOnlineAuthEvent(offlineConfig)
            when (result) {
                VerifyOnlineAuthEventResult.InvalidEvent -> onOfflineTxDeclinedBySDK(
                    transaction,
                    readerInfo,
                    txConfig.descriptors.orEmpty(),
                    state.onlineAuthEvent,
                    OfflineTransactionFailureReason.OfflineReaderResponseInvalid(translations),
                    MerchantDeclineReason.UNKNOWN
                )

                VerifyOnlineAuthEventResult.CemNotSupport -> onOfflineTxDeclinedBySDK(
                    transaction,
                    readerInfo,
                    txConfig.descriptors.orEmpty(),
                    state.onlineAuthEvent,
                    OfflineTransactionFailureReason.OfflineCemCheckFailed(translations),
                    MerchantDeclineReason.ENTRY_MODE
                )

                VerifyOnlineAuthEventResult.AidNotSupport -> onOfflineTxDeclinedBySDK(
                    transaction,
                    readerInfo,
                    txConfig.descriptors.orEmpty(),
                    state.onlineAuthEvent,
                    OfflineTransactionFailureReason.OfflineAidCheckFailed(translations),
                    MerchantDeclineReason.AID
                )

                VerifyOnlineAuthEventResult.TvrCheckFailed -> onOfflineTxDeclinedBySDK(
                    transaction,
                    readerInfo,
                    txConfig.descriptors.orEmpty(),
                    state.onlineAuthEvent,
                    OfflineTransactionFailureReason.OfflineTvrCheckFailed(translations),
                    MerchantDeclineReason.TVR
                )

                VerifyOnlineAuthEventResult.TsiCheckFailed -> onOfflineTxDeclinedBySDK(
                    transaction,
                    readerInfo,
                    txConfig.descriptors.orEmpty(),
                    state.onlineAuthEvent,
                    OfflineTransactionFailureReason.OfflineTsiCheckFailed(translations),
                    MerchantDeclineReason.TSI
                )

                VerifyOnlineAuthEventResult.ApplicationExpired -> onOfflineTxDeclinedBySDK(
                    transaction,
                    readerInfo,
                    txConfig.descriptors.orEmpty(),
                    state.onlineAuthEvent,
                    OfflineTransactionFailureReason.OfflineAedCheckFailed(translations),
                    MerchantDeclineReason.APPLICATION_EXPIRED
                )

                VerifyOnlineAuthEventResult.Ok -> offlineApproved(
                    readerInfo, transaction, txConfig, state.onlineAuthEvent, state.result
                )
            }
        }

        /**
         * Entry point for authorization. Only PayPalOrderTxPurchaseInfo transactions are handled,
         * and anything else fails with InvalidArguments.
         */
        private fun onRequired(readerState: TransactionAuthorizerState.Required) {
            val purchaseInfo = readerState.transaction as? PayPalOrderTxPurchaseInfo
            if (purchaseInfo == null) {
                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.InvalidArguments(translations),
                        false
                    )
                )
                return
            }
            val isCardValidForOfflineProcessing =
                if (readerState.response.isNotEmpty()) {
                    // Only the first element of the reader response is checked for offline
                    // eligibility. An empty response counts as ineligible.
                    val offlineReceiptData = readerState.response[0].toOfflineReceiptData()
                    val offlineConfig =
                        readerState.transaction.paymentConfiguration.offlineConfigs.find {
                            it?.readerModel == readerState.info.model
                        }
                    val validateOfflineResult =
                        offlineReceiptData.verifyOnlineAuthEvent(offlineConfig)
                    validateOfflineResult == VerifyOnlineAuthEventResult.Ok
                } else {
                    logger.d("[Order] no auth response data from reader. Skipping card validation and treating as validation FAIL (should never happen)")
                    false
                }
            logger.d("[Order] card valid for offline processing: $isCardValidForOfflineProcessing")

            // Validated with the flag false here, while attemptSwitchToOfflinePayment validates
            // with true before switching.
            val isPaymentValidForOfflineProcessing =
                offlinePaymentManager.validateOfflineTransaction(
                    purchaseInfo as TransactionInfo,
                    readerState.info.model,
                    false
                )
                    .let {
                        when (it) {
                            is OfflineTransactionValidationResult.Ok -> {
                                true
                            }

                            is OfflineTransactionValidationResult.Failed -> {
                                false
                            }
                        }
                    }
            logger.d("[Order] payment valid for offline processing: $isPaymentValidForOfflineProcessing")

            // Smart fallback is tried only when the card's auth event verifies, the payment passes
            // offline validation and the fallback manager asks to force offline for this timeout.
            // OfflineSwitchFailed falls through to the online attempt. The other two results stop
            // here because the reader has already been commanded.
            if (isCardValidForOfflineProcessing && isPaymentValidForOfflineProcessing &&
                smartOfflineFallbackManager.shouldForceOffline(purchaseInfo.offlineFallbackTimeout)
            ) {
                val result = handleNetworkFailureWithOfflineFallback(
                    readerState = readerState,
                    purchaseInfo = purchaseInfo,
                    orderApiFailureReason = OrderApiFailureReason.UnlikelyToSucceedInTime,
                    isSmartFallback = true,
                    apiFailureTraceId = null
                )

                when (result) {
                    is OfflineFallbackSwitchResult.OfflineSwitchFailed -> {
                        logger.d("[Order] could not fall back to offline, trying online")
                    }

                    is OfflineFallbackSwitchResult.RegisteredDeclinedBySDK,
                    is OfflineFallbackSwitchResult.OfflineSwitchSuccess,
                        -> {
                        logger.d("[Order] fallback to offline handled, skipping online attempt")
                        return
                    }
                }
            }

            // Taken before the connectivity check, so the disconnected record below gets a latency
            // covering only that check, not a network round trip.
            val orderRequestStartTimestamp = System.currentTimeMillis()

            val noNetworkConnection = handleNoConnectivity(readerState, purchaseInfo)

            if (noNetworkConnection) {
                val orderRequestEndTimestamp = System.currentTimeMillis()

                // Not an actual request but we still register called here
                smartOfflineFallbackManager.registerServiceInteraction(
                    SmartOfflineFallbackPaymentRecord(
                        endTime = orderRequestEndTimestamp,
                        duration = orderRequestEndTimestamp - orderRequestStartTimestamp,
                        isOffline = false,
                        result = SmartOfflineFallbackPaymentRecord.Result.Failure(
                            failureReason = OrderApiFailureReason.NetworkError
                        )
                    )
                )
            } else {
                createOrderRequest(
                    purchaseInfo,
                    readerState.transactionConfig.descriptors.orEmpty(),
                    readerState.transactionConfig.networkClient,
                    readerState.response,
                    readerState.cachedOrderApiData,
                    useCustomTimeout = isPaymentValidForOfflineProcessing && isCardValidForOfflineProcessing,
                ) { _, orderApiResult ->
                    when (orderApiResult) {
                        is OrderApiResult.Failed -> {
                            // Latency covers the whole round trip, measured from just before the
                            // connectivity check to this callback.
                            val orderRequestEndTimestamp = System.currentTimeMillis()

                            smartOfflineFallbackManager.registerServiceInteraction(
                                SmartOfflineFallbackPaymentRecord(
                                    endTime = orderRequestEndTimestamp,
                                    duration = orderRequestEndTimestamp - orderRequestStartTimestamp,
                                    isOffline = false,
                                    result = SmartOfflineFallbackPaymentRecord.Result.Failure(
                                        failureReason = orderApiResult.reason
                                    )
                                )
                            )

                            logger.d("[Order] OrderApiResult.Failed ${orderApiResult.reason}")
                            // Store as offline Tx or tell reader to fail
                            if (orderApiResult.reason.suggestsBEConnectivityIssue()) {
                                logger.d("[Order] Network/connectivity issue, attempting switch to offline")

                                handleNetworkFailureWithOfflineFallback(
                                    readerState = readerState,
                                    purchaseInfo = purchaseInfo,
                                    orderApiFailureReason = orderApiResult.reason,
                                    isSmartFallback = false,
                                    apiFailureTraceId = orderApiResult.traceId
                                )
                            } else {
                                reader.command(
                                    TransactionAuthorizerReaderCommand.Failed(
                                        readerState.transaction.id,
                                        orderApiResult.reason.toOnlineTransactionFailureReason(
                                            translations,
                                            orderApiResult.traceId,
                                            logger
                                        ),
                                    )
                                )
                            }
                        }

                        is OrderApiResult.Success -> {
                            // outcome is null when paymentResult is missing, which falls through
                            // to the unsupported branch.
                            val result = orderApiResult.payload.paymentResult?.outcome

                            val registerTimestamp = System.currentTimeMillis()
                            logger.d("[Order] PaymentResult outcome = $result")

                            // Any parsed response counts as a successful service interaction,
                            // whatever the payment outcome.
                            smartOfflineFallbackManager.registerServiceInteraction(
                                SmartOfflineFallbackPaymentRecord(
                                    endTime = registerTimestamp,
                                    duration = registerTimestamp - orderRequestStartTimestamp,
                                    isOffline = false,
                                    result = SmartOfflineFallbackPaymentRecord.Result.Success,
                                )
                            )

                            // APPROVED is acted on only when there is a reader command to run. The
                            // approved payload rides with the batch, and onBatch applies it after
                            // the command completes.
                            if (result == PaymentOutcome.APPROVED.value && orderApiResult.payload.paymentResult?.readerCommand != null) {
                                reader.command(
                                    TransactionAuthorizerReaderCommand.Batch(
                                        readerState.transaction.id,
                                        listOf(ParametrisedCommand.parse(orderApiResult.payload.paymentResult.readerCommand)),
                                        readerState.transactionConfig,
                                        orderApiResult.payload.paymentResult.toApprovedPayload(
                                            orderApiResult.payload.status,
                                            orderApiResult.payload.purchaseUnit
                                        )
                                    )
                                )
                            } else if (result == PaymentOutcome.NEEDS_ACTION.value && orderApiResult.payload.paymentResult?.readerCommand != null) {
                                // NEEDS_ACTION requires a pending order id. The error calls throw
                                // IllegalStateException inside the response callback rather than
                                // failing the reader.
                                if (orderApiResult.payload.pendingOrderId == null) {
                                    error("pendingOrderId is null when outcome is $result")
                                }
                                logger.d("[Order] PaymentResult Action = ${orderApiResult.payload.paymentResult.action}")
                                // The cached data is carried in the Batch command.
                                // COMPLETE_CONTACT needs the completion URL, and CAPTURE_PIN keeps
                                // the original reader response. Any other action throws.
                                val cachedOrderApiData = when (orderApiResult.payload.paymentResult.action) {
                                    PaymentAction.COMPLETE_CONTACT.value -> {
                                        if (orderApiResult.payload.completeContactUrl == null) {
                                            error("completeContactUrl is null when outcome is $result")
                                        }
                                        CachedOrderApiData.ContactFlow(
                                            pendingOrderId = orderApiResult.payload.pendingOrderId,
                                            completeContactUrl = orderApiResult.payload.completeContactUrl
                                        )
                                    }

                                    PaymentAction.CAPTURE_PIN.value -> {
                                        CachedOrderApiData.OnlinePinFlow(
                                            pendingOrderId = orderApiResult.payload.pendingOrderId,
                                            cachedOnlineAuthEvent = readerState.response,
                                        )
                                    }

                                    else -> error("Unsupported action ${orderApiResult.payload.paymentResult.action} when outcome is ${orderApiResult.payload.paymentResult.outcome}")
                                }
                                reader.command(
                                    TransactionAuthorizerReaderCommand.Batch(
                                        readerState.transaction.id,
                                        listOf(ParametrisedCommand.parse(orderApiResult.payload.paymentResult.readerCommand)),
                                        readerState.transactionConfig,
                                        cachedOrderApiData = cachedOrderApiData
                                    )
                                )
                            } else if (result == PaymentOutcome.DECLINED.value) {
                                logger.d("[Order] Payment declined")
                                // With a reader command the decline runs through the batch, and
                                // onBatch issues the declined result afterwards. Without one the
                                // transaction fails at once, with GENERAL_DECLINE when the backend
                                // gave no reason.
                                if (orderApiResult.payload.paymentResult?.readerCommand != null) {
                                    reader.command(
                                        TransactionAuthorizerReaderCommand.Batch(
                                            readerState.transaction.id,
                                            listOf(
                                                ParametrisedCommand.parse(
                                                    orderApiResult.payload.paymentResult.readerCommand
                                                )
                                            ),
                                            readerState.transactionConfig,
                                            declinedPayload = orderApiResult.payload.paymentResult.toTransactionDeclinedPayload()
                                        )
                                    )
                                } else {
                                    reader.command(
                                        TransactionAuthorizerReaderCommand.Failed(
                                            readerState.transaction.id,
                                            TransactionFailureReason.DeclinedByBackend(
                                                orderApiResult.payload.paymentResult?.declineReason
                                                    ?: DeclineReason.GENERAL_DECLINE.value
                                            )
                                        )
                                    )
                                }
                            } else {
                                // Also reached for APPROVED or NEEDS_ACTION without a reader
                                // command.
                                logger.d("[Order] Unsupported outcome $result or missing readerCommand")
                                reader.command(
                                    TransactionAuthorizerReaderCommand.Failed(
                                        readerState.transaction.id,
                                        TransactionFailureReason.UnsupportedConversation(
                                            translations
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * A smart fallback is reported with the fixed reason "SmartFallback" instead of the API
         * failure reason.
         */
        private fun reportOfflineFallback(
            isSmartFallback: Boolean,
            orderApiFailureReason: OrderApiFailureReason,
            purchaseInfo: PurchaseInfo
        ) {
            val offlineFallbackReason =
                if (isSmartFallback) "SmartFallback" else orderApiFailureReason.toOfflineFallbackReason()

            reporter.report(
                TransactionAnalyticsReporter.Event.OfflineFallbackTriggered(
                    reason = offlineFallbackReason,
                    purchaseInfo = purchaseInfo
                )
            )
        }

        /**
         * Both observers are registered on the same events loop.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
            userConfigState.addObserver(userConfigObserver, eventsLoop)
        }

        /**
         * Removes both observers added in register.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            userConfigState.removeObserver(userConfigObserver)
        }
    }
}
