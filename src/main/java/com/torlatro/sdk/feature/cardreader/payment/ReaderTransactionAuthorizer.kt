/*
 * Connects card reader state changes to payment authorization: each registered reader gets a
 * ReaderStateObserver that listens on the events loop and answers each authorizer state with a
 * reader command or a backend request. For online payments, a Required state builds a transaction
 * request, and ResponseCallback turns the backend reply into Batch or Failed commands. Batch
 * states then run the returned commands one at a time until the batch ends, and fast contactless
 * outcomes are approved, declined, restarted or sent for signature. For offline payments, the
 * reader's online auth event is checked, parsed and verified, then stored through
 * OfflinePaymentManager as approved or declined. The latest user config is cached from its own
 * state observer and read by the later steps.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.publicName
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason.OfflineAedCheckFailed
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason.OfflineAidCheckFailed
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason.OfflineCanceledByReader
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason.OfflineCemCheckFailed
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason.OfflineReaderResponseInvalid
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason.OfflineTsiCheckFailed
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason.OfflineTvrCheckFailed
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.Batch
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.Failed
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.RunCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.BackendError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByBackend
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByReader
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyResponse
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.ReaderDisconnected
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.UnsupportedConversation
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.network.SignatureRequest
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionCommandAndFinishedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionCommandsPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.VerifyOnlineAuthEventResult
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.IOException
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Keeps one ReaderStateObserver per reader tag and hands the shared dependencies to each one it
 * creates.
 */
internal class ReaderTransactionAuthorizer(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val profile: State<UserConfig?>,
    private val reporter: TransactionAnalyticsReporter,
    private val fastContactlessManager: FastContactlessManager,
    private val calendarFactory: () -> Calendar,
    private val offlinePaymentManager: OfflinePaymentManager,
    private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager,
) : ReaderStateManager {

    /**
     * Keyed by reader tag and accessed only while holding this object's monitor, because register
     * and forget may run on different threads.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed under the lock, and the observer is unregistered only after the lock is
     * released. An unknown tag gives a null observer, so nothing else happens.
     */
    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        observer?.unregister()
    }

    /**
     * Registering a tag twice throws AssertionError without replacing the existing observer. The
     * observer is built and stored under the lock, and the synchronized block returns it, so it
     * subscribes to the events loop after the lock is released. Each observer gets its own default
     * ResponseParser.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (tag in observers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            val observer = ReaderStateObserver(
                tag,
                reader,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                translations,
                profile,
                reporter = reporter,
                fastContactlessManager = fastContactlessManager,
                calendarFactory = calendarFactory,
                offlinePaymentManager = offlinePaymentManager,
                networkTimeoutBetaFlagManager = networkTimeoutBetaFlagManager,
            )

            observers[tag] = observer
            observer
        }.register(eventsLoop)
    }

    /**
     * Handles every authorizer state for one reader. All callbacks run on the events loop passed
     * to register, so the cached userConfig and the reader commands are used from that loop.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val userConfigState: State<UserConfig?>,
        private val responseParser: ResponseParser = ResponseParser.create(),
        private val reporter: TransactionAnalyticsReporter,
        private val fastContactlessManager: FastContactlessManager,
        private val calendarFactory: () -> Calendar,
        private val offlinePaymentManager: OfflinePaymentManager,
        private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager,
    ) {
        /**
         * The logger is tagged with the reader tag, so log lines can be told apart when several
         * readers are registered.
         */
        private val logger = Log.ReaderTransactionAuthorizer.get(tag)
        /**
         * Holds the last value from userConfigState. It is null before the first update and
         * whenever the profile is null. sendRequest reads it for the fast contactless decision,
         * onSignatureRequired reads it, and the offline store calls also use it.
         */
        private var userConfig: UserConfig? = null

        /**
         * Sends each known authorizer state to its handler. Any other ReaderState falls through
         * the when and is ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionAuthorizerState.Required -> onRequired(state)
                    is TransactionAuthorizerState.Batch -> onBatch(state)
                    is TransactionAuthorizerState.FastContactlessApproved -> onFastContactlessApproved(state)
                    is TransactionAuthorizerState.FastContactlessFinishTxFailed -> onFastContactlessFinishTxFailed(state)
                    is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> onFastContactlessDisplayApprovedMessageFailed(
                        state
                    )
                    is TransactionAuthorizerState.FastContactlessDeclined -> onFastContactlessDeclinedPayload(state)
                    is TransactionAuthorizerState.OfflineParseOnlineAuthEventDone -> onParseOnlineAuthEventResult(state)
                    is TransactionAuthorizerState.OfflineTxCompleted -> onOfflineTxCompleted(state)
                    is TransactionAuthorizerState.OfflineTxCompleteFailed -> onOfflineTxCompleteFailed(state)
                }
            }
        }

        /**
         * Only caches the config. Nothing reacts to a change until the next state needs it.
         */
        private val userConfigObserver = object : StateObserver<UserConfig?> {
            override fun onNext(value: UserConfig?) {
                userConfig = value
            }
        }

        /**
         * Both observers are attached with the same events loop, so state handling and config
         * updates are delivered through that loop.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state
                .addObserver(readerStateObserver, eventsLoop)

            userConfigState
                .addObserver(userConfigObserver, eventsLoop)
        }

        /**
         * Detaches both observers added in register. After this, later reader states for this tag
         * are not handled.
         */
        fun unregister() {
            reader.state
                .removeObserver(readerStateObserver)

            userConfigState
                .removeObserver(userConfigObserver)
        }

        /**
         * Callback for one online authorization request. It turns the HTTP result into Batch or
         * Failed commands for the reader. When fastContactlessEnabled is true, an I/O failure
         * starts a recovery request instead of failing at once.
         */
        class ResponseCallback(
            private val logger: Log,
            private val reader: Reader,
            private val transaction: TransactionInfo,
            private val config: TransactionConfig,
            private val translations: Translations,
            private val responseParser: ResponseParser,
            private val readerInfo: CardReaderInfo,
            private val reporter: TransactionAnalyticsReporter,
            private val fastContactlessEnabled: Boolean = false,
            private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager,
        ) : NetworkClient.Callback {
            /**
             * The fast contactless flow has already told the reader to proceed, so the outcome is
             * fetched again through recoverTx rather than failed directly.
             */
            override fun onFailure(e: IOException) {
                logger.e("Authorization request failed", e)
                if (fastContactlessEnabled) {
                    recoverTx()
                } else {
                    handleCallbackFailure()
                }
            }

            override fun onResponse(response: NetworkClient.Response) {
                handleCallbackResponse(response, fastContactlessEnabled)
            }

            /**
             * A transaction the reader has already canceled is reported as CanceledByReader,
             * whatever the network or backend outcome was. Otherwise the given reason is kept.
             */
            private fun failureReason(original: TransactionFailureReason) =
                if (transaction.isCanceled) CanceledByReader(translations) else original

            /**
             * sendAbort is passed through to Failed. The recovery paths pass true, and the plain
             * failure path keeps the default false.
             */
            private fun handleCallbackFailure(sendAbort: Boolean = false) {
                Failed(transaction.id, failureReason(NetworkError(translations)), sendAbort).run(reader::command)
            }

            /**
             * Checks run in a fixed order: HTTP status, then empty body, then the status inside
             * the parsed body, then payload presence, and only then the protocol state. Each
             * failing check sends exactly one Failed and stops. An IOException while reading or
             * parsing the body becomes NetworkError, with the abort flag set to
             * fastContactlessEnabled.
             */
            private fun handleCallbackResponse(response: NetworkClient.Response, fastContactlessEnabled: Boolean = false) {
                try {
                    if (!response.isSuccessful()) {
                        logger.d("App <- Backend http code: ${response.code}")
                        // A 401 always reports AuthRequired, even if the transaction was canceled,
                        // because failureReason is not applied here.
                        if (response.code == 401) {
                            Failed(transaction.id, TransactionFailureReason.AuthRequired(translations)).run(reader::command)
                        } else {
                            Failed(transaction.id, failureReason(BackendError(translations, null))).run(reader::command)
                        }
                        return
                    }

                    val body = response.body()
                    logger.d("App <- Backend $body")

                    if (body.isNullOrEmpty()) {
                        Failed(transaction.id, failureReason(EmptyResponse(translations))).run(reader::command)
                    } else {
                        val parsedResponse = responseParser.parse(body)
                        // The body carries its own status, separate from the HTTP code. Any value
                        // other than 200 fails the transaction. A 5xx value also invalidates the
                        // URL after the Failed command is sent: 503 fails and invalidates, while
                        // 404 only fails.
                        if (parsedResponse.status != 200) {
                            Failed(transaction.id, failureReason(BackendError(translations, null))).run(reader::command)
                            if (parsedResponse.status in 500..599) {
                                response.invalidateUrl()
                            }
                            return
                        }

                        if (!parsedResponse.hasPayload) {
                            Failed(transaction.id, failureReason(EmptyPayload(translations))).run(reader::command)
                            return
                        }

                        // Local helper. It is called only when the protocol state is not
                        // recognized.
                        fun onUnsupportedConversation() {
                            Failed(transaction.id, failureReason(UnsupportedConversation(translations))).run(reader::command)
                        }
                        val payload = parsedResponse.toTransactionPayload()

                        logger.d("Processing new protocol state: ${payload.state}")

                        when (payload.state) {
                            "ISSUE_READER_COMMAND" -> {
                                // The context from the payload replaces the config context when
                                // present, and a null context keeps the current one. The online
                                // pin context "op" allows only one command: with two commands, an
                                // AssertionError is thrown, which the IOException catch below does
                                // not handle.
                                val fcPayload = parsedResponse.toTransactionCommandsPayload()
                                val transactionConfig = config.mutate(fcPayload.context ?: config.context)
                                if (fcPayload.context == "op" && fcPayload.commands.size > 1) {
                                    throw AssertionError("Online pin context should have only one command")
                                }
                                Batch(transaction.id, fcPayload.commands, transactionConfig).run(reader::command)
                            }
                            "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED" -> {
                                // Gives the reader commands together with the final outcome. A
                                // result of "TRANSACTION_APPROVED" attaches the approved payload,
                                // and any other result attaches the declined payload. onBatch uses
                                // whichever is attached after the last command has run.
                                val fcfPayload = parsedResponse.toTransactionCommandAndFinishedPayload()
                                if (payload.result == "TRANSACTION_APPROVED") {
                                    Batch(transaction.id, fcfPayload.commands, config, approvedPayload = parsedResponse.toTransactionApprovedPayload()).run(reader::command)
                                } else {
                                    Batch(transaction.id, fcfPayload.commands, config, declinedPayload = parsedResponse.toTransactionDeclinedPayload()).run(reader::command)
                                }
                            }
                            "COMMUNICATION_FINISHED" -> {
                                // An approved result is rejected with AssertionError when
                                // communication ends without reader commands. Every other result
                                // is a decline, reported as CanceledByBackend if the transaction
                                // was canceled and as BackendError otherwise.
                                when (payload.result) {
                                    "TRANSACTION_APPROVED" -> {
                                        throw AssertionError("State ${payload.result} is not supported by this state manager")
                                    }
                                    else -> {
                                        val declinedPayload = parsedResponse.toTransactionDeclinedPayload()

                                        // Title and description are translated with the device
                                        // locale before being placed in the failure reason.
                                        val title = translations.translate(Translations.LocaleSource.Device, declinedPayload.title)
                                        val description = translations.translate(Translations.LocaleSource.Device, declinedPayload.description)
                                        val reason = if (transaction.isCanceled) {
                                            CanceledByBackend(title, description, declinedPayload.result, declinedPayload.transactionId)
                                        } else {
                                            BackendError(title, description, declinedPayload.result, declinedPayload.transactionId)
                                        }
                                        Failed(transaction.id, reason).run(reader::command)
                                    }
                                }
                            }
                            else -> {
                                onUnsupportedConversation()
                            }
                        }
                    }
                } catch (ioe: IOException) {
                    logger.e("Response processing failed", ioe)
                    Failed(
                        transaction.id,
                        failureReason(NetworkError(translations)),
                        fastContactlessEnabled
                    ).run(reader::command)
                }
            }


            /**
             * Recovery needs the client session id kept by the network client. Without it, the
             * transaction fails with abort right away. With it, the approval outcome is requested
             * from cardpayment/approved and the fast contactless protocol feature is advertised.
             */
            private fun recoverTx() {
                val sessionId = config.networkClient.localClientSessionId
                if (sessionId == null) {
                    logger.e("client-session-id not found")
                    handleCallbackFailure(true)
                } else {
                    val requestFields = mapOf(
                        "sessionId" to sessionId,
                        "emvProtocolFeature" to "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED",
                    )

                    // With the beta flag, both read and connection timeouts are 15 s (15000 ms).
                    // Otherwise the network client's default timeouts apply.
                    if (networkTimeoutBetaFlagManager.shouldSetNewTimeout()) {
                        logger.d("Set new timeout for recover request")
                        config.networkClient.request(
                            path = "cardpayment/approved",
                            params = requestFields,
                            callback = recoverCallback(sessionId),
                            readTimeout = TimeUnit.SECONDS.toMillis(15),
                            connectionTimeout = TimeUnit.SECONDS.toMillis(15)
                        )
                    } else {
                        config.networkClient.request(
                            path = "cardpayment/approved",
                            params = requestFields,
                            callback = recoverCallback(sessionId),
                        )
                    }
                }
            }

            /**
             * Both outcomes are reported to analytics first. Only HTTP 200 is passed through the
             * full response handling with the abort flag set. Any other code, or a transport
             * failure, fails the transaction with abort.
             */
            private fun recoverCallback(clientSessionId: String) = object : NetworkClient.Callback {
                override fun onFailure(e: IOException) {
                    logger.e("cardpayment/approved request failed", e)
                    trackRecoverTxRequestStatus(clientSessionId)
                    handleCallbackFailure(true)
                }

                override fun onResponse(response: NetworkClient.Response) {
                    logger.d("App <- Backend http code: ${response.code}")
                    trackRecoverTxRequestStatus(clientSessionId, response)
                    if (response.code == 200) {
                        handleCallbackResponse(response, true)
                    } else {
                        handleCallbackFailure(true)
                    }
                }
            }

            /**
             * isSuccess only means that a response arrived, so a 500 response still counts as
             * true. transactionStatus is the parsed payload result, and it is null when there is
             * no response, no body, or the body fails to parse with an IOException.
             */
            private fun trackRecoverTxRequestStatus(clientSessionId: String, response: NetworkClient.Response? = null) {
                val isSuccess = response != null
                val parsedResponse = try {
                    response
                        ?.body()
                        ?.let { bodyAsString ->
                            responseParser.parse(bodyAsString)
                        }
                } catch (e: IOException) {
                    null
                }
                val transactionStatus = parsedResponse
                    ?.toTransactionPayload()
                    ?.result
                reporter.report(
                    TransactionAnalyticsReporter.Event.RecoverTransactionResult(
                        transactionUuid = clientSessionId,
                        isSuccess = isSuccess,
                        transactionStatus = transactionStatus,
                    )
                )
            }
        }

        /**
         * Offline mode takes the offline path whatever the connection state is. Online mode fails
         * at once with NetworkError and no abort when the network module reports Disconnected, and
         * no request is sent.
         */
        private fun onRequired(readerState: TransactionAuthorizerState.Required) {
            if (readerState.transaction.processingMode() == ProcessingMode.OFFLINE) {
                switchToOfflinePayment(
                    readerState.info,
                    readerState.response,
                    readerState.transaction,
                    readerState.transactionConfig
                )
            } else {
                if (networkModule.connection is Connection.Disconnected) {
                    Failed(readerState.transaction.id, NetworkError(translations), false).run(reader::command)
                } else {
                    sendRequest(
                        readerState.info,
                        readerState.response,
                        readerState.transaction,
                        readerState.transactionConfig
                    )
                }
            }
        }

        /**
         * Only a MultiTransportReader with a known active transport adds its connection type. The
         * result of readerConnectionType is discarded, and the same request object is returned in
         * every case.
         */
        private fun addReaderConnectionType(request: TransactionRequest): TransactionRequest {
            (reader as? MultiTransportReader)
                ?.activeTransportType
                ?.value
                ?.text
                ?.run { request.readerConnectionType(this) }
            return request
        }

        /**
         * Builds the request from the reader's responses with protocol state RESPONSE_FROM_READER,
         * adds optional fields, and posts it to the method's payment URL. A ResponseCallback then
         * handles the reply.
         */
        private fun sendRequest(
            readerInfo: CardReaderInfo,
            response: List<ByteArray>,
            transactionInfo: TransactionInfo,
            config: TransactionConfig,
        ) {
            val request = addReaderConnectionType(
                TransactionRequest.create(appInfo, platform.info, locationInfo.cachedLocation)
                    .amount(transactionInfo.amount())
                    .reference(transactionInfo.reference)
                    .currency(transactionInfo.currency)
                    .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                    .localId(transactionInfo.id)
                    .context(config.context)
                    .responses(response)
                    .descriptors(config.descriptors.orEmpty())
                    .protocolState("RESPONSE_FROM_READER")
                    .paymentProperties(transactionInfo.readerPaymentProperties())
                    .timeZoneOffset(calendarFactory().offsetInSeconds)
            )

            // Installments are added only when an option is set, and gratuity only when it is a
            // GratuityInfo.Value. The return values of both calls are discarded.
            transactionInfo.installmentOption?.let {
                request.installments(it.installments, it.cardType)
            }

            val gratuity = transactionInfo.gratuity()
            (gratuity as? GratuityInfo.Value)?.let {
                request.gratuityAmount(it.amount)
            }

            // Fast contactless is used only when a user config is cached and the manager accepts
            // the payment method for it, so a null config means false. When it is used, the reader
            // is told before the request is sent, the request advertises the combined protocol
            // feature, and the callback switches I/O failures to recovery.
            val supportFc = userConfig?.let { fastContactlessManager.shouldSupportFastContactlessFlow(config.method, it) } == true
            if (supportFc) {
                reader.command(TransactionAuthorizerReaderCommand.FastContactlessRequest(transactionInfo.id))
                request.protocolFeatures(listOf("ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"))
            }

            val fields = request.build()
            logger.d("App -> Backend $fields")

            val ppProxyUrl = config.method.paymentUrl(readerInfo.model)

            val callback = ResponseCallback(logger, reader, transactionInfo, config, translations, responseParser, readerInfo, reporter, supportFc, networkTimeoutBetaFlagManager)
            config.networkClient.request(ppProxyUrl, fields, callback)
        }

        /**
         * Also passed as a function reference to PermissiveSignatureResponseCallback, so that
         * callback can fail the fast contactless transaction.
         */
        fun fastContactlessFailedCommand(id: UUID, reason: TransactionFailureReason) {
            reader.command(TransactionAuthorizerReaderCommand.FastContactlessFailed(id, reason))
        }

        /**
         * Tells the backend to skip the signature, with protocol state READY_TO_ISSUE_COMMAND. The
         * approved payload is handed to the callback so it can finish the transaction after the
         * reply.
         */
        private fun sendPermissiveSignatureRequest(readerInfo: CardReaderInfo, transactionInfo: TransactionInfo, transactionConfig: TransactionConfig, payload: TransactionApprovedPayload) {
            val signatureRequest = SignatureRequest.create(appInfo, platform.info)
                .reference(transactionInfo.reference)
                .localId(transactionInfo.id)
                .skipSignature()
                .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")
                .build()
            logger.d("App -> Backend $signatureRequest")

            transactionConfig.networkClient.request(readerInfo.model.signatureUrl, signatureRequest,
                PermissiveSignatureResponseCallback(transactionInfo.id, logger, reader, responseParser, translations, payload, ::fastContactlessFailedCommand))
        }

        /**
         * The number of results gives the index of the next command to run. For example, 3
         * commands and 1 result runs commands[1], and 3 results ends the batch. An empty command
         * list ends it at once. Each pending command must be a ParametrisedCommand for the cast to
         * succeed.
         */
        private fun onBatch(readerState: TransactionAuthorizerState.Batch) {
            val executedCommandsCount = readerState.results.size
            val allCommandsExecuted = executedCommandsCount >= readerState.commands.size

            if (!allCommandsExecuted) {
                val nextCommandToExecute = readerState.commands[executedCommandsCount] as ParametrisedCommand
                reader.command(RunCommand(readerState.transaction.id, nextCommandToExecute.builder()))
            } else {
                val approvedPayload = readerState.approvedPayload
                val declinedPayload = readerState.declinedPayload

                // At the end of the batch, an approved payload takes priority over a declined one.
                // A batch with neither payload is a plain batch and ends with BatchDone.
                if (approvedPayload != null)
                    reader.command(TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold(readerState.transaction.id, approvedPayload))
                else if (declinedPayload != null)
                    reader.command(TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold(readerState.transaction, declinedPayload))
                else
                    reader.command(TransactionAuthorizerReaderCommand.BatchDone(readerState.transaction.id))
            }
        }

        /**
         * If the reader could not finish the fast contactless transaction, it is aborted with
         * ReaderDisconnected.
         */
        private fun onFastContactlessFinishTxFailed(readerState: TransactionAuthorizerState.FastContactlessFinishTxFailed) {
            reader.command(
                TransactionAuthorizerReaderCommand.FastContactlessAbort(
                    readerState.transaction.id,
                    ReaderDisconnected(translations),
                )
            )
        }

        /**
         * The approval still stands when the reader could not show the approved message. The
         * transaction completes detached from the reader, and this is reported to analytics.
         */
        private fun onFastContactlessDisplayApprovedMessageFailed(readerState: TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed) {
            reader.command(TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader(readerState.transaction.id, readerState.approvedPayload))
            reporter.report(TransactionAnalyticsReporter.Event.FcCompletedDetachedFromReader(readerState.transaction))
        }

        /**
         * The reason is built the same way as for a COMMUNICATION_FINISHED decline. A restart
         * happens on a timeout when the transaction allows it, and on DECLINED_SCA or
         * CONTACTLESS_TOO_MANY_CONSECUTIVE_TX. The last two restart with card entry status
         * ScaChallenge. A timeout with restartOnTimeout false ends in FastContactlessFailed.
         */
        private fun onFastContactlessDeclinedPayload(state: TransactionAuthorizerState.FastContactlessDeclined) {
            fun sendFailed(reason: TransactionFailureReason) =
                reader.command(TransactionAuthorizerReaderCommand.FastContactlessFailed(state.transaction.id, reason))

            val title = translations.translate(Translations.LocaleSource.Device, state.declinedPayload.title)
            val description = translations.translate(Translations.LocaleSource.Device, state.declinedPayload.description)
            val reason = if (state.transaction.isCanceled) {
                CanceledByBackend(title, description, state.declinedPayload.result, state.declinedPayload.transactionId)
            } else {
                BackendError(title, description, state.declinedPayload.result, state.declinedPayload.transactionId)
            }

            val shouldRestart = (state.declinedPayload.result == "TRANSACTION_TIMEOUT" && state.transaction.restartOnTimeout()) ||
                (state.declinedPayload.result == "DECLINED_SCA") ||
                (state.declinedPayload.result == "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX")

            if (shouldRestart) {
                val newTransaction: TransactionInfo =
                    if (state.declinedPayload.result == "DECLINED_SCA" ||
                        state.declinedPayload.result == "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX"
                    ) {
                        state.transaction.mutate(CardEntryStatus.ScaChallenge)
                    } else {
                        state.transaction
                    }
                reader.command(TransactionAuthorizerReaderCommand.FastContactlessRestart(newTransaction, reason))
            } else {
                sendFailed(reason)
            }
        }

        /**
         * Checks run in order: a missing user config fails with AuthRequired, a detached reader
         * fails with ReaderDisconnected, a permissive signature is skipped through the backend,
         * and otherwise the reader asks for a signature. The signature title uses the account
         * locale, and the merchant name falls back to an empty string.
         */
        private fun onSignatureRequired(readerState: TransactionAuthorizerState.FastContactlessApproved) {
            if (userConfig == null) {
                fastContactlessFailedCommand(
                    readerState.transaction.id,
                    TransactionFailureReason.AuthRequired(translations)
                )
                return
            }

            if (readerState.isDetachedFromReader) {
                fastContactlessFailedCommand(readerState.transaction.id, ReaderDisconnected(translations))
                return
            }

            if (readerState.approvedPayload.signaturePermissive()) {
                sendPermissiveSignatureRequest(readerState.info, readerState.transaction, readerState.transactionConfig, readerState.approvedPayload)
            } else {
                val signatureTitle = translations
                    .translate(Translations.LocaleSource.Account, R.string.reader_display_signature)
                reader.command(
                    TransactionReaderCommands.RequireSignature(
                        readerState.transaction.id,
                        signatureTitle,
                        MerchantInfo(userConfig?.publicName().orEmpty()),
                        readerState.approvedPayload,
                        ReaderPrompt.PleaseSign,
                    )
                )
            }
        }

        /**
         * An approval that needs no signature is sent straight to the reader.
         */
        private fun onFastContactlessApproved(readerState: TransactionAuthorizerState.FastContactlessApproved) {
            if (readerState.approvedPayload.signatureRequired())
                return onSignatureRequired(readerState)

            reader.command(TransactionReaderCommands.Approved(readerState.transaction.id, readerState.approvedPayload))
        }

        /**
         * The card entry mode is derived from the payment method and reader model. An unsupported
         * mode is stored as a declined offline payment with reason ENTRY_MODE, even when the event
         * list is empty. A supported mode with an empty event fails without storing anything.
         * Otherwise the reader finishes offline auth.
         */
        private fun switchToOfflinePayment(
            readerInfo: CardReaderInfo,
            onlineAuthEvent: List<ByteArray>,
            transactionInfo: TransactionInfo,
            config: TransactionConfig,
        ) {
            val cardEntryMode = config.method.cardEntryMode(readerInfo.model)
            val offlineEntryModeSupported = offlinePaymentManager.isEntryModeSupported(transactionInfo.paymentConfiguration, readerInfo.model, cardEntryMode)

            if (offlineEntryModeSupported) {
                if (onlineAuthEvent.isEmpty()) {
                    reader.command(
                        TransactionAuthorizerReaderCommand.Failed(
                            transactionInfo.id,
                            OfflineReaderResponseInvalid(translations),
                            false,
                        )
                    )
                } else {
                    reader.command(
                        TransactionAuthorizerReaderCommand.FinishOfflineAuth(
                            transactionInfo,
                            config,
                            onlineAuthEvent
                        )
                    )
                }
            } else {
                onOfflineTxDeclinedBySDK(
                    transactionInfo,
                    readerInfo,
                    config,
                    onlineAuthEvent,
                    OfflineCemCheckFailed(translations),
                    MerchantDeclineReason.ENTRY_MODE,
                )
            }
        }

        /**
         * After the reader completes the offline transaction, it is asked to parse the online auth
         * event. The parsed result returns as OfflineParseOnlineAuthEventDone.
         */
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
         * The offline config is the first one whose reader model matches, or null when none
         * matches. Either value is passed to verifyOnlineAuthEvent. Each failed check becomes a
         * stored decline with its own reader failure reason and merchant decline reason, and Ok
         * stores an approved payment.
         */
        private fun onParseOnlineAuthEventResult(state: TransactionAuthorizerState.OfflineParseOnlineAuthEventDone) {
            val readerInfo = state.info
            val transactionInfo = state.transaction
            val txConfig = state.transactionConfig
            val readerEvent = state.onlineAuthEvent
            val fciData = state.result
            val offlineConfig = transactionInfo.paymentConfiguration.offlineConfigs.find { config ->
                config?.readerModel == readerInfo.model
            }

            when (val result = fciData.verifyOnlineAuthEvent(offlineConfig)) {
                is VerifyOnlineAuthEventResult.InvalidEvent -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo,
                        readerInfo,
                        txConfig,
                        readerEvent,
                        OfflineReaderResponseInvalid(translations),
                        MerchantDeclineReason.UNKNOWN,
                    )
                }
                is VerifyOnlineAuthEventResult.CemNotSupport -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo,
                        readerInfo,
                        txConfig,
                        readerEvent,
                        OfflineCemCheckFailed(translations),
                        MerchantDeclineReason.ENTRY_MODE,
                    )
                }
                is VerifyOnlineAuthEventResult.AidNotSupport -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo,
                        readerInfo,
                        txConfig,
                        readerEvent,
                        OfflineAidCheckFailed(translations),
                        MerchantDeclineReason.AID,
                    )
                }
                is VerifyOnlineAuthEventResult.TvrCheckFailed -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo,
                        readerInfo,
                        txConfig,
                        readerEvent,
                        OfflineTvrCheckFailed(translations),
                        MerchantDeclineReason.TVR,
                    )
                }
                is VerifyOnlineAuthEventResult.TsiCheckFailed -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo,
                        readerInfo,
                        txConfig,
                        readerEvent,
                        OfflineTsiCheckFailed(translations),
                        MerchantDeclineReason.TSI,
                    )
                }
                is VerifyOnlineAuthEventResult.ApplicationExpired -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo,
                        readerInfo,
                        txConfig,
                        readerEvent,
                        OfflineAedCheckFailed(translations),
                        MerchantDeclineReason.APPLICATION_EXPIRED,
                    )
                }
                is VerifyOnlineAuthEventResult.Ok -> {
                    offlineApproved(
                        readerInfo,
                        transactionInfo,
                        txConfig,
                        readerEvent,
                        fciData,
                    )
                }
            }
        }

        /**
         * The declined payment is stored before the reader is told, so a record exists for every
         * offline decline made here. Failed is sent without abort.
         */
        private fun onOfflineTxDeclinedBySDK(
            transactionInfo: TransactionInfo,
            readerInfo: CardReaderInfo,
            txConfig: TransactionConfig,
            readerEvent: List<ByteArray>,
            failureReason: TransactionFailureReason,
            declinedReason: MerchantDeclineReason,
        ) {
            offlinePaymentManager.storeDeclinedOfflinePayment(
                userConfig = userConfig,
                readerInfo = readerInfo,
                transactionInfo = transactionInfo,
                readerEvent = readerEvent,
                descriptors = txConfig.descriptors.orEmpty(),
                declinedReason = declinedReason,
                platform = platform,
                location = locationInfo.cachedLocation,
            )

            reader.command(
                TransactionAuthorizerReaderCommand.Failed(
                    transactionInfo.id,
                    failureReason,
                    false,
                )
            )
        }

        /**
         * The reader could not complete the offline transaction, so it is failed as canceled by
         * the reader and nothing is stored.
         */
        private fun onOfflineTxCompleteFailed(state: TransactionAuthorizerState.OfflineTxCompleteFailed) {
            reader.command(
                TransactionAuthorizerReaderCommand.Failed(
                    state.transaction.id,
                    OfflineCanceledByReader(translations),
                    false,
                )
            )
        }

        /**
         * The payload returned by storeOfflinePayment is the one sent in Approved. Any Exception
         * thrown while storing or commanding is logged, and the transaction fails with
         * OfflineReaderResponseInvalid using Failed's default abort flag.
         */
        private fun offlineApproved(
            readerInfo: CardReaderInfo,
            transactionInfo: TransactionInfo,
            txConfig: TransactionConfig,
            readerEvent: List<ByteArray>,
            fciData: OfflineReceiptData,
        ) {
            try {
                val payload = offlinePaymentManager.storeOfflinePayment(
                    userConfig = userConfig,
                    readerInfo = readerInfo,
                    transactionInfo = transactionInfo,
                    txConfig = txConfig,
                    platform = platform,
                    readerEvent = readerEvent,
                    fciData = fciData,
                    location = locationInfo.cachedLocation,
                )

                reader.command(TransactionReaderCommands.Approved(transactionInfo.id, payload))
            } catch (e: Exception) {
                logger.e("Store offline Tx Failed", e)
                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        transactionInfo.id,
                        OfflineReaderResponseInvalid(translations),
                    )
                )
            }
        }
    }
}
