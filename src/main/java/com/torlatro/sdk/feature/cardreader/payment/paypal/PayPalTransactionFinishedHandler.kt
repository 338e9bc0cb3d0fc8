/*
 * Logs the outcome of transactions on Datecs card readers by attaching one observer to each
 * reader's state stream and reacting to approved or declined states. The handler keeps one
 * observer per tag in a map guarded by its own monitor. register creates and stores the observer
 * under the lock, then subscribes it on the shared events loop outside the lock. forget removes
 * the observer and unsubscribes it. Readers of any other model are never stored, so forget on
 * their tags does nothing.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

import android.os.Handler
import android.os.Looper
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Approved
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Declined
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsTerminal2
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsTouchV1
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV1
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV2
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV3
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

internal class PayPalTransactionFinishedHandler(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter
) : ReaderStateManager {

    /**
     * Keyed by reader tag; it is only read or changed inside synchronized(this), so register and
     * forget see a consistent map.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed under the lock, but unregister runs after the lock is released; an
     * unknown tag yields null and the safe call skips unregistering.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only Datecs readers are observed
        when (model) {
            // The empty branch lets the five Datecs models go on to registration; any other model
            // returns before the map is touched.
            DatecsV3,
            DatecsV2,
            DatecsV1,
            DatecsTouchV1,
            DatecsTerminal2 -> {
            }
            else -> return
        }

        synchronized(this) {
            // Registering the same tag twice without forget in between throws AssertionError and
            // keeps the existing observer.
            if (tag in observers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            // The observer is stored while the lock is held, but the subscription through
            // register(eventsLoop) happens after the lock is released.
            ReaderStateObserver(
                tag,
                reader,
                appInfo,
                platform,
                locationInfo,
                reporter
            ).also { observers[tag] = it }
        }.register(eventsLoop)
    }

    /**
     * Wraps one reader's state subscription; register and unregister both use the same
     * readerStateObserver object, so they must be called on the same instance.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val reporter: TransactionAnalyticsReporter,
    ) {
        private val logger = Log.getPayPalTransactionFinishedReporter().get(tag)
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Only Approved and Declined states are acted on; every other ReaderState is
                // ignored.
                when {
                    state is Approved -> onTransactionApproved(state)
                    state is Declined -> onTransactionDeclined(state)
                }
            }
        }
        private val handler = Handler(Looper.getMainLooper())

        private fun onTransactionApproved(state: Approved) {
            logger.d("[PayPal] transaction approved and finished")
        }

        private fun onTransactionDeclined(state: Declined) {
            logger.d("[PayPal] transaction declined")
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
