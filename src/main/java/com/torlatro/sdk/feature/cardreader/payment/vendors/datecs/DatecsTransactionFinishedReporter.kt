/*
 * Sends a finalize or abort request to the backend when an online Datecs transaction ends in an
 * approved or declined reader state. The outer manager keeps one ReaderStateObserver per reader
 * tag in a map guarded by its own lock: register creates and attaches an observer, and forget
 * detaches and drops it. Each observer receives its reader's states on the events loop, builds a
 * payload from the state, and sends it with or without explicit timeouts depending on the beta
 * flag. Failed requests are retried on the main thread after a delay, and abort outcomes are
 * reported to analytics.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import android.os.Handler
import android.os.Looper
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.NetworkTimeoutBetaFlagManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.network.AbortRequest
import com.torlatro.sdk.feature.cardreader.payment.network.FinalizeRequest
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every observer it creates receives these dependencies unchanged, and eventsLoop is the thread on
 * which those observers receive reader states.
 */
internal class DatecsTransactionFinishedReporter(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter,
    private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager,
) : ReaderStateManager {

    /**
     * Serves one reader, with its own retry counter and handler, so retries for different readers
     * never share a count.
     */
    class ReaderStateObserver(
        tag: String, private val reader: Reader,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val reporter: TransactionAnalyticsReporter,
        private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager
    ) {

        private val logger = Log.datecsTransactionFinishedReporter[tag]

        /**
         * Counts retries of the current request and is compared with RETRY_MAX_COUNT (2) after
         * each failure. Failures at counts 0 and 1 each schedule a retry, and a failure at count 2
         * stops, so a request is sent at most three times.
         */
        private val retryCount = AtomicInteger(0)

        /**
         * Call once after construction; reader states are then delivered on eventsLoop.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Only Approved and Declined states lead to a request; every other reader state is
         * ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {

            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionReaderStates.Approved -> onTransactionApproved(state)
                    is TransactionReaderStates.Declined -> onTransactionDeclined(state)
                    else -> return
                }
            }
        }

        /**
         * Offline transactions return early and send nothing. Unlike the declined path,
         * transactionConfig is used here without a null check.
         */
        private fun onTransactionApproved(state: TransactionReaderStates.Approved) {
            if (state.transaction.processingMode == ProcessingMode.OFFLINE) {
                return
            }

            val transactionConfig = state.transactionConfig
            // The reader is identified by its model identifier, derived from its capabilities, and
            // the transaction by its reference and local id.
            val payload = FinalizeRequest.create(appInfo, platform.info)
                .identifier(state.info.model.identifier(state.info.capabilities))
                .reference(state.transaction.reference)
                .localId(state.transaction.id)
                .build()

            // With the flag on, finalize uses 15000 ms for both the connection and read timeouts;
            // otherwise no timeouts are passed to the request.
            if (networkTimeoutBetaFlagManager.shouldSetNewTimeout()) {
                logger.d("App -> Backend [${DATECS_FINALIZE_PAYMENT}] (with timeout 15s) $payload")
                reportTransactionStatusWithTimeout(
                    networkClient = transactionConfig.networkClient,
                    path = DATECS_FINALIZE_PAYMENT,
                    requestBody = payload,
                    timeout = TimeUnit.SECONDS.toMillis(15)
                )
            } else {
                logger.d("App -> Backend [${DATECS_FINALIZE_PAYMENT}] $payload")
                reportTransactionStatus(
                    networkClient = transactionConfig.networkClient,
                    path = DATECS_FINALIZE_PAYMENT,
                    requestBody = payload
                )
            }
        }

        /**
         * Returns when no config is attached, because the network client comes from it, and also
         * for offline transactions.
         */
        private fun onTransactionDeclined(state: TransactionReaderStates.Declined) {
            val transactionConfig = state.transactionConfig

            if (transactionConfig == null || state.transaction.processingMode == ProcessingMode.OFFLINE) {
                return
            }

            val payload = AbortRequest.create(appInfo, platform.info)
                .reason(state.reason.title)
                .identifier(state.info.model.identifier(state.info.capabilities))
                .reference(state.transaction.reference)
                .localId(state.transaction.id)
                .build()

            logger.d("App -> Backend [${DATECS_ABORT}] (with timeout 10s) $payload")

            // With the flag on, abort uses 10000 ms for both the connection and read timeouts.
            if (networkTimeoutBetaFlagManager.shouldSetNewTimeout()) {
                reportTransactionStatusWithTimeout(
                    networkClient = transactionConfig.networkClient,
                    path = DATECS_ABORT,
                    requestBody = payload,
                    timeout = TimeUnit.SECONDS.toMillis(10)
                )
            } else {
                reportTransactionStatus(
                    networkClient = transactionConfig.networkClient,
                    path = DATECS_ABORT,
                    requestBody = payload
                )
            }
        }

        /**
         * Resetting the counter before the first attempt gives each new report its full retry
         * allowance.
         */
        private fun reportTransactionStatus(networkClient: NetworkClient, path: String, requestBody: String) {
            retryCount.set(0)
            makeApiRequest(networkClient, path, requestBody)
        }

        private fun reportTransactionStatusWithTimeout(networkClient: NetworkClient, path: String, requestBody: String, timeout: Long) {
            retryCount.set(0)
            makeApiRequestWithTimeout(networkClient, path, requestBody, timeout)
        }

        /**
         * Only an IOException triggers a retry. A response with a non-successful HTTP code is
         * logged and not retried. Each retry sends the same body again after
         * RETRY_INTERVAL_IN_MILLIS (2000 ms), posted through the main-thread handler.
         */
        private fun makeApiRequest(networkClient: NetworkClient, path: String, requestBody: String) {
            networkClient.request(path, requestBody, object : NetworkClient.Callback {

                override fun onFailure(e: IOException) {
                    trackRequestStatus(networkClient, path, false)
                    logger.e("Request failed", e)

                    if (retryCount.get() < RETRY_MAX_COUNT) {
                        retryCount.incrementAndGet()
                        handler.postDelayed(
                            { makeApiRequest(networkClient, path, requestBody) },
                            RETRY_INTERVAL_IN_MILLIS
                        )
                    }
                }

                override fun onResponse(response: NetworkClient.Response) {
                    trackRequestStatus(networkClient, path, true)

                    if (!response.isSuccessful()) {
                        logger.d("App <- Backend http code: ${response.code}")
                        return
                    }

                    logger.d("App <- Backend ${response.body()}")
                }

            })
        }

        /**
         * Follows the same retry flow as makeApiRequest, but passes timeout as both the connection
         * and read timeout on every attempt, retries included.
         */
        private fun makeApiRequestWithTimeout(
            networkClient: NetworkClient,
            path: String,
            requestBody: String,
            timeout: Long
        ) {
            networkClient.request(path, requestBody, object : NetworkClient.Callback {

                override fun onFailure(e: IOException) {
                    trackRequestStatus(networkClient, path, false)
                    val retry = retryCount.get()
                    logger.e("$path request failed: retry = $retry", e)

                    if (retry < RETRY_MAX_COUNT) {
                        retryCount.incrementAndGet()
                        handler.postDelayed(
                            { makeApiRequestWithTimeout(networkClient, path, requestBody, timeout) },
                            RETRY_INTERVAL_IN_MILLIS
                        )
                    }
                }

                override fun onResponse(response: NetworkClient.Response) {
                    trackRequestStatus(networkClient, path, true)

                    if (!response.isSuccessful()) {
                        logger.d("App <- Backend http code: ${response.code}")
                        return
                    }

                    logger.d("App <- Backend ${response.body()}")
                }

            }, connectionTimeout = timeout, readTimeout = timeout)
        }

        /**
         * Reports analytics only for the abort path. The result is true whenever a response
         * arrived, even one with an error HTTP code, and false on IOException. Nothing is reported
         * when no session cookie is found.
         */
        private fun trackRequestStatus(networkClient: NetworkClient, path: String, abortStatus: Boolean) {
            if (path == DATECS_ABORT) {
                getClientSessionId(networkClient, path)?.let { clientSessionId ->
                    reporter.report(
                        TransactionAnalyticsReporter.Event.AbortTransactionResult(
                            clientSessionId = clientSessionId,
                            result = abortStatus
                        )
                    )
                }
            }
        }

        /**
         * Returns the value of the first RP-SESS cookie the client holds for the abort path, or
         * null if there is none.
         */
        private fun getClientSessionId(networkClient: NetworkClient, path: String): String? =
            networkClient.getCookiesForRequest("datecs/abort")
                .firstOrNull {
                    it.name == "RP-SESS"
                }?.value

        /**
         * Retries are posted to the main looper, so they run on the main thread rather than on
         * eventsLoop.
         */
        private val handler = Handler(Looper.getMainLooper())
    }

    /**
     * Maps each tag to its observer; it is read and written only inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed under the lock, and the observer is detached after the lock is
     * released. An unknown tag does nothing.
     */
    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        if (observer != null) {
            observer.unregister()
        }
    }

    /**
     * Models other than the five Datecs ones are ignored. Registering a tag that is already
     * present throws AssertionError and leaves the map unchanged. The observer is attached to the
     * reader only after it is stored and the lock is released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        when (model) {
            ReaderModel.DatecsV3, ReaderModel.DatecsV2, ReaderModel.DatecsV1, ReaderModel.DatecsTouchV1, ReaderModel.DatecsTerminal2 -> Unit
            else -> return
        }
        val observer = synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(
                tag = tag,
                reader = reader,
                appInfo = appInfo,
                platform = platform,
                locationInfo = locationInfo,
                reporter = reporter,
                networkTimeoutBetaFlagManager = networkTimeoutBetaFlagManager
            ).also { observers[tag] = it }
        }
        observer.register(eventsLoop)
    }
}
