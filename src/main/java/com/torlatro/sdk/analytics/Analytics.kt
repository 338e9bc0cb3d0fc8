package com.torlatro.sdk.analytics

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Takes the SDK's analytics events, turns each into records through the adapters, keeps the
 * records and asks the scheduler to upload them (AnalyticsWorker sends them in one batch).
 */
class Analytics internal constructor(
    private val context: Context,
    private val adapters: List<Adapter>,
    private val store: AnalyticsStore,
    private val scheduler: Scheduler
) {
    /**
     * An event one of the adapters understands (Gdp.Event, Herd.Event).
     */
    interface Event

    fun interface Adapter {
        /**
         * The record to upload for the event, or null when the event is not of this adapter's kind.
         */
        fun adapt(context: Context, event: Event): JSONObject?
    }

    fun dispatch(event: Event) {
        val records = adapters.mapNotNull { it.adapt(context, event) }
        if (records.isNotEmpty()) {
            store.add(records)
            scheduler.schedule()
        }
    }

    /**
     * autosend is set for debug builds and test environments: uploads then go to the test
     * reports endpoint.
     */
    class Builder(context: Context, private val autosend: Boolean) {
        private val context = context.applicationContext ?: context
        private val adapters = mutableListOf<Adapter>()
        private var interval = 1L
        private var unit = TimeUnit.HOURS
        private var preventRoaming = true

        fun adapter(adapter: Adapter) = apply { adapters += adapter }

        /**
         * Events are uploaded at most once per interval; zero uploads each event right away.
         */
        fun interval(interval: Long, unit: TimeUnit) = apply {
            this.interval = interval
            this.unit = unit
        }

        fun allowRoaming() = apply { preventRoaming = false }

        fun build() = Analytics(
            context,
            adapters.toList(),
            AnalyticsStore(context),
            Scheduler.create(context, interval, unit, preventRoaming, autosend)
        )
    }
}
