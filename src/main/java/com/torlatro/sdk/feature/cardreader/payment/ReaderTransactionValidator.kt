/*
 * The validator of Datecs transactions, its transaction logger (created only on first use) and its
 * string constants: a payment path, request keys for session and EMV protocol feature, and a
 * cookie key.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.AuthRequired
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.BackendError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByBackend
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByReader
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyResponse
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.UnsupportedConversation
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit

private val readerTransactionValidatorDelegate = lazy { Log.transaction.get("ReaderTransactionValidator") }
internal val Log.Companion.readerTransactionValidator by readerTransactionValidatorDelegate

internal const val RETRIEVE_PAYMENT = "cardpayment/approved"
internal const val KEY_REQUEST_CLIENT_SESSION_ID = "sessionId"
internal const val KEY_COOKIES_CLIENT_SESSION_ID = "RP-SESS"
internal const val KEY_REQUEST_EMV_PROTOCOL_FEATURE = "emvProtocolFeature"

/**
 * Sends the reader's last response of a transaction (after the authorization batch, or after the
 * reader canceled it) to the backend, which answers whether the payment was approved. A lost answer
 * is asked for again at [RETRIEVE_PAYMENT] with the client session id.
 */
internal class ReaderTransactionValidator(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val profile: State<UserConfig?>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter,
    private val calendarFactory: () -> Calendar,
    private val offlinePaymentManager: OfflinePaymentManager,
    private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager,
) : ReaderStateManager {

    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(tag, reader).also { observers[tag] = it }
        }.register()
    }

    inner class ReaderStateObserver(tag: String, private val reader: Reader) {
        private val logger = Log.readerTransactionValidator[tag]
        private val responseParser = ResponseParser.create()
        private var userConfig: UserConfig? = null

        private val readerStateObserver = StateObserver<ReaderState> { state ->
            when (state) {
                is TransactionValidatorState.Validating -> onValidating(state)
                is TransactionValidatorState.Validated -> reader.command(TransactionReaderCommands.Approved(state.transaction.id, state.payload))
            }
        }
        private val userConfigObserver = StateObserver<UserConfig?> { userConfig = it }

        fun register() {
            profile.addObserver(userConfigObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            profile.removeObserver(userConfigObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        private fun onValidating(state: TransactionValidatorState.Validating) {
            if (state.isDetachedFromReader) return
            val transaction = state.transaction
            if (userConfig == null) {
                failed(transaction, if (transaction.isCanceled) CanceledByReader(translations) else AuthRequired(translations))
                return
            }
            val config = state.transactionConfig
            val fields = TransactionRequest.create(appInfo, platform.info, locationInfo.cachedLocation)
                .amount(transaction.amount())
                .reference(transaction.reference)
                .currency(transaction.currency)
                .identifier(state.info.model.identifier(state.info.capabilities))
                .localId(transaction.id)
                .context(config.context)
                .responses(state.response)
                .descriptors(config.descriptors.orEmpty())
                .protocolState("RESPONSE_FROM_READER")
                .timeZoneOffset(calendarFactory().offsetInSeconds)
                .build()
            logger.d("App -> Backend $fields")
            config.networkClient.request(config.method.paymentUrl(state.info.model), fields, object : NetworkClient.Callback {
                override fun onFailure(e: IOException) {
                    logger.e("Validation request failed", e)
                    retrievePayment(transaction, config.networkClient)
                }

                override fun onResponse(response: NetworkClient.Response) = onValidationResponse(transaction, response)
            })
        }

        private fun retrievePayment(transaction: TransactionInfo, networkClient: NetworkClient) {
            val sessionId = networkClient.getCookiesForRequest(RETRIEVE_PAYMENT)
                .firstOrNull { it.name == KEY_COOKIES_CLIENT_SESSION_ID }?.value
            if (sessionId == null) {
                logger.e("client-session-id not found")
                failed(transaction, NetworkError(translations))
                return
            }
            val fields = mapOf(
                KEY_REQUEST_CLIENT_SESSION_ID to sessionId,
                KEY_REQUEST_EMV_PROTOCOL_FEATURE to "COMMUNICATION_FINISHED",
            )
            val callback = object : NetworkClient.Callback {
                override fun onFailure(e: IOException) {
                    logger.e("$RETRIEVE_PAYMENT request failed", e)
                    reportRecover(sessionId, false)
                    failed(transaction, NetworkError(translations))
                }

                override fun onResponse(response: NetworkClient.Response) {
                    reportRecover(sessionId, response.code == 200)
                    onValidationResponse(transaction, response)
                }
            }
            if (networkTimeoutBetaFlagManager.shouldSetNewTimeout()) {
                val timeout = TimeUnit.SECONDS.toMillis(15)
                networkClient.request(RETRIEVE_PAYMENT, fields, callback, connectionTimeout = timeout, readTimeout = timeout)
            } else {
                networkClient.request(RETRIEVE_PAYMENT, fields, callback)
            }
        }

        private fun reportRecover(sessionId: String, isSuccess: Boolean) = reporter.report(
            TransactionAnalyticsReporter.Event.RecoverTransactionResult(transactionUuid = sessionId, isSuccess = isSuccess, transactionStatus = null)
        )

        private fun onValidationResponse(transaction: TransactionInfo, response: NetworkClient.Response) {
            fun failure(original: TransactionFailureReason) = if (transaction.isCanceled) CanceledByReader(translations) else original
            try {
                if (!response.isSuccessful()) {
                    logger.d("App <- Backend http code: ${response.code}")
                    failed(transaction, if (response.code == 401) AuthRequired(translations) else failure(BackendError(translations, null)))
                    return
                }
                val body = response.body()
                logger.d("App <- Backend $body")
                if (body.isNullOrEmpty()) return failed(transaction, failure(EmptyResponse(translations)))
                val parsed = responseParser.parse(body)
                if (parsed.status != 200) {
                    if (parsed.status in 500..599) response.invalidateUrl()
                    return failed(transaction, failure(BackendError(translations, null)))
                }
                if (!parsed.hasPayload) return failed(transaction, failure(EmptyPayload(translations)))
                val payload = parsed.toTransactionPayload()
                when {
                    payload.state != "COMMUNICATION_FINISHED" -> failed(transaction, failure(UnsupportedConversation(translations)))
                    payload.result == "TRANSACTION_APPROVED" ->
                        reader.command(TransactionValidatorStateReaderCommand.SetValidated(transaction.id, parsed.toTransactionApprovedPayload()))
                    else -> onDeclined(transaction, parsed.toTransactionDeclinedPayload())
                }
            } catch (e: IOException) {
                logger.e("Response processing failed", e)
                failed(transaction, failure(NetworkError(translations)))
            }
        }

        private fun onDeclined(transaction: TransactionInfo, declined: TransactionDeclinedPayload) {
            val result = declined.result
            val title = translations.translate(Translations.LocaleSource.Device, declined.title)
            val description = translations.translate(Translations.LocaleSource.Device, declined.description)
            val reason = if (transaction.isCanceled) {
                CanceledByBackend(title, description, result, declined.transactionId)
            } else {
                BackendError(title, description, result, declined.transactionId)
            }
            when {
                result == "DECLINED_SCA" || result == "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX" ->
                    reader.command(TransactionValidatorStateReaderCommand.Restart(transaction.mutate(CardEntryStatus.ScaChallenge), reason))
                result == "TRANSACTION_TIMEOUT" && transaction.restartOnTimeout ->
                    reader.command(TransactionValidatorStateReaderCommand.Restart(transaction, reason))
                else -> failed(transaction, reason)
            }
        }

        private fun failed(transaction: TransactionInfo, reason: TransactionFailureReason) {
            reader.command(TransactionValidatorStateReaderCommand.Failed(transaction.id, reason))
        }
    }
}
