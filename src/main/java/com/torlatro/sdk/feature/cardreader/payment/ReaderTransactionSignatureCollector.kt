/*
 * Turns the reader's state changes into the commands that finish the signature step of a card
 * transaction. The manager keeps one ReaderStateObserver per tag, in a map guarded by its own
 * monitor. register attaches that observer to the reader's state through the events loop, and
 * forget detaches it. A Collecting state starts a timeout, and Collected or Canceled stops it. A
 * collected signature is posted to the backend, and a ResponseCallback turns the reply into an
 * Approved or Failed reader command. Approved non-chip payments that ask for a signature get
 * either a Complete command or an approved-message command.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand.ShowApprovedMessage
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand.Failed
import com.torlatro.sdk.feature.cardreader.payment.network.SignatureRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toSignaturePayload
import com.torlatro.sdk.feature.cardreader.payment.network.updateCardPaymentUUID
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/** responsible for collecting signature via connected [Reader] */
class ReaderTransactionSignatureCollector(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {
    /**
     * Maps each tag to its observer. The map is only read or changed inside synchronized(this), so
     * register and forget may run on different threads.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The entry is removed under the lock, and unregister runs after the lock is released. An
        // unknown tag gives null, and then nothing happens.
        val observer = synchronized(this) { observers.remove(tag) }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            // A tag can be registered only once until forget removes it. A second register throws
            // AssertionError and leaves the existing observer in place.
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(
                tag, reader, networkModule, appInfo,
                platform, locationInfo, translations, eventsLoop
            ).also { observers.put(tag, it) }
        }
        // The observer is attached to the reader outside the lock. It is already in the map by
        // then, so a later forget can find it and detach it.
        observer.register()
    }

    /**
     * Handles the signature and approval states of one Reader. It holds the manager's dependencies
     * and a logger keyed by its tag.
     */
    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val eventsLoop: EventsLoop,
        private val responseParser: ResponseParser = ResponseParser.create(),
    ) {
        private val logger = Log.ReaderSignatureCollector[tag]
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // State types not listed here fall through the when and cause no action.
                when (state) {
                    is TransactionSignatureCollectorState.Collecting -> reduce(state)
                    is TransactionSignatureCollectorState.Collected -> reduce(state)
                    is TransactionSignatureCollectorState.Canceled -> reduce(state)
                    is TransactionReaderStates.Approved -> onTransactionApproved(state)
                }
            }
        }

        private fun onTransactionApproved(state: TransactionReaderStates.Approved) {
            // A signature counts as present when the payload marks it either required or optional.
            val hasSignature = state.payload.signatureRequired() or
                    state.payload.signatureOptional()
            // Chip payments, and payments that need no signature, get no command here.
            if (hasSignature && state.transactionConfig.method != PaymentMethod.Chip) {
                // A transaction detached from the reader is completed at once. Otherwise the
                // reader shows the translated approved-without-card text with the Approved prompt.
                if (state.isDetachedFromReader) {
                    reader.command(TransactionReaderCommands.Complete(state.transaction.id))
                } else {
                    val purchaseApprovedNoCard =
                        R.string.reader_display_purchase_approved_no_card
                    reader.command(
                        ShowApprovedMessage(
                            state.transaction.id,
                            translations.translate(LocaleSource.Account, purchaseApprovedNoCard),
                            ReaderPrompt.Approved
                        )
                    )
                }
            }
        }

        private fun reduce(readerState: TransactionSignatureCollectorState.Collecting) {
            // The key combines the prefix, reader tag and transaction id, so each reader and
            // transaction gets its own key. After 3 minutes (INTERVAL_M) without a signature the
            // transaction fails with SignatureTimeout.
            eventsLoop.schedule(timeoutTag(readerState.transaction.id), INTERVAL_M,
                TimeUnit.MINUTES) {
                // Runs when the timer fires, unless a Collected or Canceled state has already
                // cancelled the same key.
                reader.command(
                    Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.SignatureTimeout(translations)
                    )
                )
            }
        }

        /**
         * For example, the prefix signature_timeout_ with tag r1 gives signature_timeout_r1
         * followed by the UUID. Scheduling and cancelling must build the same string.
         */
        private fun timeoutTag(id: UUID) = "$SIGNATURE_TIMEOUT_TAG_PREFIX$tag$id"

        private fun sendRequest(
            readerInfo: CardReaderInfo,
            signature: Signature,
            transactionInfo: TransactionInfo,
            transactionConfig: TransactionConfig,
            payload: TransactionApprovedPayload
        ) {
            // Builds the request from the app and platform info, the transaction's reference and
            // local id, the signature, and a reader identifier derived from the model and its
            // capabilities. It logs the request and then posts it to the model's signature URL
            // through the transaction's own network client.
            SignatureRequest
                .create(appInfo, platform.info)
                .reference(transactionInfo.reference)
                .localId(transactionInfo.id)
                .signature(signature)
                .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")
                .build().also { logger.d("App -> Backend $it") }
                .also {
                    // The reply is handled later by ResponseCallback. The callback carries the
                    // approved payload so that payload can be sent on to the reader after a
                    // successful reply.
                    transactionConfig.networkClient.request(
                        readerInfo.model.signatureUrl,
                        it,
                        ResponseCallback(transactionInfo.id, logger, reader, responseParser,
                            translations, payload)
                    )
                }
        }

        fun register() {
            // State changes are delivered through the events loop, the same loop that runs the
            // signature timeouts.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        sealed class State(val isAuthorized: Boolean) {
            class AuthorizationState(isAuthorized: Boolean) : State(isAuthorized)
        }

        private fun reduce(readerState: TransactionSignatureCollectorState.Collected) {
            // The timeout is cancelled first, even on the early-return paths below, so a signature
            // that has arrived is never failed by the timer.
            eventsLoop.cancel(timeoutTag(readerState.transaction.id))
            // A detached transaction gets no backend request and no further command from this
            // method.
            if (readerState.isDetachedFromReader) {
                return
            }
            // With no connection, no request is tried and the transaction fails at once with
            // NetworkError.
            if (networkModule.connection is Connection.Disconnected) {
                val networkError = TransactionFailureReason.NetworkError(translations)
                reader.command(Failed(readerState.transaction.id, networkError))
                return
            }
            sendRequest(
                readerState.info,
                readerState.signature,
                readerState.transaction,
                readerState.transactionConfig,
                readerState.payload
            )
        }

        private fun reduce(readerState: TransactionSignatureCollectorState.Canceled) {
            // Cancelling the timer means the transaction fails only with SignatureCanceled, not
            // later with SignatureTimeout as well.
            eventsLoop.cancel(timeoutTag(readerState.transaction.id))
            reader.command(
                Failed(
                    readerState.transaction.id,
                    TransactionFailureReason.SignatureCanceled(translations)
                )
            )
        }

        /**
         * Turns the backend reply into an Approved or Failed reader command for transaction id,
         * choosing the failure reason by how the request or reply failed.
         */
        class ResponseCallback(
            private val id: UUID,
            private val logger: Log,
            private val reader: Reader,
            private val responseParser: ResponseParser,
            private val translations: Translations,
            private val basePayload: TransactionApprovedPayload
        ) : NetworkClient.Callback {
            /**
             * A transport failure, where no reply arrived, becomes NetworkError.
             */
            override fun onFailure(e: IOException) {
                logger.e("Request failed", e)
                reader.command(
                    Failed(
                        id,
                        TransactionFailureReason.NetworkError(translations)
                    )
                )
            }

            override fun onResponse(response: NetworkClient.Response) {
                // Any IOException raised inside this try, whether while reading or while parsing,
                // ends as NetworkError.
                try {
                    // For HTTP-level errors, 401 maps to AuthRequired. Any other non-success code,
                    // such as 404 or 500, maps to BackendError with no details.
                    if (!response.isSuccessful()) {
                        logger.d("App <- Backend http code: ${response.code}")
                        when(response.code) {
                            401 -> reader.command(
                                Failed(
                                    id,
                                    TransactionFailureReason.AuthRequired(translations)
                                )
                            )
                            else -> reader.command(
                                Failed(
                                    id,
                                    TransactionFailureReason.BackendError(translations, null)
                                )
                            )
                        }
                        return
                    }
                    val body = response.body()
                    logger.d("App <- Backend $body")
                    // A null or empty body skips parsing and falls through to EmptyResponse.
                    if (!body.isNullOrEmpty()) {
                        with(responseParser.parse(body)) {
                            when {
                                // This status comes from the parsed body, not from the HTTP code,
                                // so an HTTP-successful reply can still fail here.
                                status != 200 -> {
                                    reader.command(
                                        Failed(
                                            id,
                                            TransactionFailureReason.BackendError(translations, null)
                                        )
                                    )
                                    // Only body statuses from 500 to 599, such as 503, invalidate
                                    // the request URL. Other failing statuses, such as 404, only
                                    // fail the transaction.
                                    if (status in 500..599) {
                                        response.invalidateUrl()
                                    }
                                }
                                // A 200 status with no payload fails with EmptyPayload instead of
                                // approving.
                                !hasPayload -> reader.command(
                                    Failed(
                                        id,
                                        TransactionFailureReason.EmptyPayload(translations)
                                    )
                                )
                                else -> {
                                    val signaturePayload = toSignaturePayload()
                                    // Only a TorlatroTransactionApprovedPayload gets the backend's
                                    // cardPaymentUUID. Any other payload type is forwarded
                                    // unchanged.
                                    val payload = (basePayload as? TorlatroTransactionApprovedPayload)
                                        ?.updateCardPaymentUUID(signaturePayload.cardPaymentUUID)
                                        ?: basePayload
                                    // Only this path sends Approved to the reader: both the HTTP
                                    // status and the body status succeeded, and a payload was
                                    // present.
                                    reader.command(TransactionReaderCommands.Approved(id, payload))
                                }
                            }
                        }
                        // Returning here keeps the parsed-body outcomes from also reaching the
                        // EmptyResponse command below.
                        return
                    }
                    reader.command(
                        Failed(
                            id,
                            TransactionFailureReason.EmptyResponse(translations)
                        )
                    )
                } catch (ex: IOException) {
                    logger.e("Response processing failed", ex)
                    reader.command(
                        Failed(
                            id,
                            TransactionFailureReason.NetworkError(translations)
                        )
                    )
                }
            }
        }
    }
}
