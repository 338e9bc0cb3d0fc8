/*
 * Watches each registered reader's state and sends an analytics event whenever that reader enters
 * the Resetting state. register creates one ResetStateObserver per tag and stores it in a map
 * under the reporter's lock. It then subscribes the observer to the reader's state on the events
 * loop, outside the lock. forget removes the observer by tag and unsubscribes it. Each observer
 * keeps the last state it saw, so the event can record what the reader was doing just before the
 * reset.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.AppInfo

import org.json.JSONObject

internal class ReaderResetReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo
) : ReaderStateManager {
    private val observers = mutableMapOf<String, ResetStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // A duplicate tag throws before any new observer is created or subscribed, so the existing
        // registration stays untouched.
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ResetStateObserver(reader, analytics, appInfo).apply { observers[tag] = this }
        }
        // Subscribing after the lock is released means the map already holds the observer by the
        // time state callbacks can arrive.
        observer.register(eventsLoop)
    }

    override fun forget(tag: String) {
        val observer =
            synchronized(this) { observers.remove(tag) } ?: return
        observer.unregister()
    }

    internal class ResetStateObserver(
        private val reader: Reader,
        private val analytics: Analytics,
        private val appInfo: AppInfo
    ) {
        private var currentReaderState: ReaderState? = null

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                if (state is DatecsReader.State.Resetting) {
                    val payload = JSONObject().apply {
                        put(PAYLOAD_CURRENT_STATE, currentReaderState?.toString())
                        // The status is written in hexadecimal, so 255 becomes "ff". With
                        // org.json, a null value leaves the key out of the payload.
                        put(PAYLOAD_COMMAND_STATUS, state.displayTextErrorStatus?.toString(16))
                        put(PAYLOAD_SDK_VERSION_V2, appInfo.sdkVersion)
                    }

                    val event = Gdp.Event(DOMAIN, SUBDOMAIN, PAGE, ACTION, payload)
                    analytics.dispatch(event)
                }
                // This is updated only after the check, so the payload carries the state that came
                // before Resetting. On the first state ever seen, that previous state is null.
                currentReaderState = state
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
