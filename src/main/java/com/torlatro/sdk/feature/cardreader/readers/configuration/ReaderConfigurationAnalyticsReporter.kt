/*
 * Turns each registered reader's configuration progress into analytics events. The reporter keeps
 * one observer per tag. Each observer listens to its reader's state on the events loop and folds
 * Configuring and Configured states into a small State machine through the reduce overloads. The
 * MutableState hands the old and new value to mutate, and only the Started, Failed and Finished
 * transitions dispatch a Gdp event. A session id is created when configuration starts and is
 * carried into the Failed or Finished event, along with the duration measured from the start.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.toAnalyticsConnectionType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformClock
import java.util.UUID
import org.json.JSONObject

/**
 * Implements ReaderStateManager so readers can be attached and detached by tag, creating one
 * observer per tag.
 */
internal class ReaderConfigurationAnalyticsReporter(
    private val configurator: ReaderConfigurator,
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
    private val clock: PlatformClock
) : ReaderStateManager {

    /**
     * Maps each tag to its observer, guarded by synchronized(this) in both register and forget.
     */
    private val observers = mutableMapOf<String, ReaderConfigurationStateObserver>()

    override fun forget(tag: String) {
        // Only the map removal is locked, and unregistering happens after the lock is released; an
        // unknown tag yields null, so nothing is unregistered.
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (observers.containsKey(tag)) {
                // A tag may be registered only once; a second register without forget throws
                // instead of replacing the entry, so the first observer is never left attached and
                // unreachable.
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            // The observer is stored under the lock, but it is attached to the reader's state
            // through the block's result only after the lock is released.
            ReaderConfigurationStateObserver(configurator, reader, analytics, appInfo, clock).also {
                observers[tag] = it
            }
        }.register(eventsLoop)
    }


    /**
     * Per-reader reporting state; every variant carries a session id, which Failed and Finished
     * copy from the state before them.
     */
    internal sealed interface State {
        val sessionId: String

        object Initial : State {
            /**
             * Initial is a single object, so this id is generated once and shared by all
             * observers; it is carried forward only when a Failed or Configured state arrives
             * before any Started.
             */
            override val sessionId = UUID.randomUUID().toString()
        }

        /**
         * elapsedRealTime records clock.timeSinceBoot at the start and is the base for the
         * reported duration.
         */
        class ReaderConfigurationStarted(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val sdkVersion: String,
            val elapsedRealTime: Long
        ) : State {
            override fun toString() =
                "ReaderConfigurationStarted(serial: $serial, readerType: $readerType, sdkVersion: $sdkVersion)"
        }

        class ReaderConfigurationFinished(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val sdkVersion: String,
            val chunkSize: Int?
        ) : State {
            override fun toString() =
                "ReaderConfigurationFinished(serial: $serial, readerType: $readerType, sdkVersion: $sdkVersion)"
        }

        class ReaderConfigurationFailed(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val error: ReaderConfigurator.Error,
            val sdkVersion: String,
            val chunkSize: Int?
        ) : State {
            override fun toString() =
                "ReaderConfigurationFailed(serial: $serial, readerType: $readerType, error: $error, sdkVersion: $sdkVersion)"
        }
    }

    internal class ReaderConfigurationStateObserver(
        private val configurator: ReaderConfigurator,
        private val reader: Reader,
        private val analytics: Analytics,
        private val appInfo: AppInfo,
        private val clock: PlatformClock
    ) {

        /**
         * Starts at Initial and is given ::mutate, which receives the previous and new value
         * whenever update runs.
         */
        private val state = MutableState.create<State>(State.Initial, ::mutate)
        /**
         * Measures the time from the Started state to now on the same clock; for example, a start
         * at 10000 and a current reading of 12500 give 2500.
         */
        private fun calculateDuration(started: State.ReaderConfigurationStarted): Long {
            val finished = clock.timeSinceBoot
            return (finished - started.elapsedRealTime)
        }

        /**
         * Started always opens a fresh session id, while Failed keeps the current id and samples
         * chunkSize at that moment; any other Configuring state, such as Batch, leaves the state
         * unchanged.
         */
        fun reduce(current: State, readerState: ReaderState.Configuring): State =
            when (readerState) {
                is ReaderConfigurator.State.Started -> State.ReaderConfigurationStarted(
                    sessionId = UUID.randomUUID().toString(),
                    serial = readerState.info.serial,
                    readerType = readerState.info.model.identifier(readerState.info.capabilities),
                    sdkVersion = appInfo.sdkVersion,
                    elapsedRealTime = clock.timeSinceBoot
                )
                is ReaderConfigurator.State.Failed -> State.ReaderConfigurationFailed(
                    sessionId = current.sessionId,
                    serial = readerState.info.serial,
                    readerType = readerState.info.model.identifier(readerState.info.capabilities),
                    sdkVersion = appInfo.sdkVersion,
                    error = readerState.error,
                    chunkSize = configurator.chunkSize.value
                )
                else -> current
            }

        /**
         * Any Configured state becomes Finished and keeps the current session id; chunkSize is
         * read from the configurator when the state arrives and may be null.
         */
        fun reduce(current: State, readerState: ReaderState.Configured): State =
            State.ReaderConfigurationFinished(
                sessionId = current.sessionId,
                serial = readerState.info.serial,
                readerType = readerState.info.model.identifier(readerState.info.capabilities),
                sdkVersion = appInfo.sdkVersion,
                chunkSize = configurator.chunkSize.value
            )

        /**
         * Reader states other than Configuring and Configured keep the current reporting state, so
         * they never produce events.
         */
        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                state.update { old ->
                    when(readerState) {
                        is ReaderState.Configuring -> reduce(old, readerState)
                        is ReaderState.Configured -> reduce(old, readerState)
                        else -> old
                    }
                }
            }
        }

        // Reports analytics events for the configuration state transitions
        internal fun mutate(old: State, state: State) {
            // The three checks are independent, and each fires only for its own transition.
            // Nothing is sent for a change between two states of the same kind, or from Initial,
            // Failed or Finished to Failed or Finished.
            when {
                old !is State.ReaderConfigurationStarted && state is State.ReaderConfigurationStarted -> {
                    JSONObject().also { payload ->
                        payload.put(KEY_SESSION_ID, state.sessionId)
                        payload.put("serialNumber", state.serial)
                        payload.put("readerType", state.readerType)
                        payload.put("sdkVersionV2", state.sdkVersion)
                        // The connection type key is left out when the reader yields null.
                        reader.toAnalyticsConnectionType()?.let {
                            payload.put(KEY_READER_CONNECTION_TYPE, it)
                        }
                        payload.put("uiMode", "Headful")
                    }.also { payload ->
                        dispatch(CONFIGURATION_STARTED, payload)
                    }
                }
            }

            when {
                old is State.ReaderConfigurationStarted && state is State.ReaderConfigurationFailed -> {
                    JSONObject().also { payload ->
                        payload.put(KEY_SESSION_ID, state.sessionId)
                        payload.put("serialNumber", state.serial)
                        payload.put("readerType", state.readerType)
                        payload.put("error", state.error.toString())
                        payload.put("sdkVersionV2", state.sdkVersion)
                        reader.toAnalyticsConnectionType()?.let {
                            payload.put(KEY_READER_CONNECTION_TYPE, it)
                        }
                        // chunkSize is left out when the configurator had no value.
                        state.chunkSize?.let {
                            payload.put(KEY_CHUNK_SIZE, it)
                        }
                        // old is a Started state here, so its start time gives the duration up to
                        // the failure.
                        payload.put(KEY_DURATION, calculateDuration(old))
                        payload.put("uiMode", "Headful")
                    }.also { payload ->
                        dispatch(CONFIGURATION_FAILED, payload)
                    }
                }
            }

            when {
                old is State.ReaderConfigurationStarted && state is State.ReaderConfigurationFinished -> {
                    JSONObject().also { payload ->
                        payload.put(KEY_SESSION_ID, state.sessionId)
                        payload.put("serialNumber", state.serial)
                        payload.put("readerType", state.readerType)
                        payload.put("sdkVersionV2", state.sdkVersion)
                        reader.toAnalyticsConnectionType()?.let {
                            payload.put(KEY_READER_CONNECTION_TYPE, it)
                        }
                        state.chunkSize?.let {
                            payload.put(KEY_CHUNK_SIZE, it)
                        }
                        payload.put(KEY_DURATION, calculateDuration(old))
                        payload.put("uiMode", "Headful")
                    }.also { payload ->
                        dispatch(CONFIGURATION_FINISHED, payload)
                    }
                }
            }
        }

        /**
         * All events share the same domain, subdomain and page; only the action name differs.
         */
        private fun dispatch(action: String, payload: JSONObject) {
            analytics.dispatch(
                Gdp.Event(
                    DOMAIN,
                    SUBDOMAIN,
                    PAGE,
                    action,
                    payload
                )
            )
        }

        /**
         * The reporter calls this after storing the observer in its map.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Removes the same observer instance that register added, so later reader states no longer
         * reach reduce.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

}

/**
 * Event coordinates and payload keys shared by the three configuration events.
 */
private const val DOMAIN = "CardReader"
private const val SUBDOMAIN = "Configuration"
private const val PAGE = "Background"
private const val KEY_SESSION_ID = "configurationSessionId"
private const val KEY_DURATION = "duration"
private const val KEY_READER_CONNECTION_TYPE = "readerConnectionType"
private const val KEY_CHUNK_SIZE = "chunkSize"
private const val CONFIGURATION_STARTED = "Started"
private const val CONFIGURATION_FAILED = "Failed"
private const val CONFIGURATION_FINISHED = "Finished"
