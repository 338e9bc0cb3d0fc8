/*
 * Builds analytics records for product usage events. A Gdp.Event says where something happened
 * (domain, subdomain, page, action) and carries a payload. Analytics.dispatch hands each event to
 * its adapters, and Gdp.Adapter stamps a Gdp.Event with the UTC time, a session id, the current
 * user and country, and device, app and platform details.
 */
package com.torlatro.sdk.analytics

import android.content.Context
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Product usage events (a screen, a step, a reader event), grouped into sessions.
 */
object Gdp {

    class Event(
        val domain: String,
        val subdomain: String,
        val page: String,
        val action: String,
        val payload: JSONObject
    ) : Analytics.Event

    /**
     * Gives the session id for an event at the timestamp.
     */
    interface Session {
        /**
         * Called once for each adapted event, with the same timestamp that the record carries.
         */
        fun next(timestamp: Long): String
    }

    interface DataFormatter {
        fun format(timestamp: Long): String

        companion object {
            /**
             * ISO 8601 in UTC, with milliseconds.
             */
            fun create(): DataFormatter = object : DataFormatter {
                // A new SimpleDateFormat is built on each call because that class is not
                // thread-safe. A timestamp of 0 formats as "1970-01-01T00:00:00.000Z".
                override fun format(timestamp: Long): String =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .format(Date(timestamp))
            }
        }
    }

    /**
     * Turns Gdp events into records with the time, session and client; the user values are read
     * when each event comes. A session ends after 30 minutes without events.
     */
    class Adapter internal constructor(
        private val userUuid: () -> String?,
        private val countryId: () -> String?,
        private val appInfo: AppInfo,
        private val session: Session = SessionImpl(30, TimeUnit.MINUTES),
        private val formatter: DataFormatter = DataFormatter.create()
    ) : Analytics.Adapter {

        override fun adapt(context: Context, event: Analytics.Event): JSONObject? {
            // Any other kind of event yields null, which Analytics.dispatch drops through
            // mapNotNull.
            if (event !is Event) return null
            // One clock reading feeds both the formatted timestamp and the session lookup, so the
            // two always agree.
            val timestamp = Platform.clock.currentWallTime
            return JSONObject()
                .put("domain", event.domain)
                .put("subdomain", event.subdomain)
                .put("page", event.page)
                .put("action", event.action)
                .put("timestamp", formatter.format(timestamp))
                .put("sessionId", session.next(timestamp))
                .put("payload", event.payload)
                .put("userUuid", userUuid())
                .put("countryId", countryId())
                .put("deviceId", appInfo.deviceId)
                .put("sdkVersion", appInfo.sdkVersion)
                .put("appVersion", appInfo.appVersion)
                .put("platform", "Android")
                .put("model", Platform.info.model)
                .put("osVersion", Platform.info.osVersion)
        }

        companion object {
            /**
             * Lambdas are passed rather than values, so a sign-in or sign-out that happens later
             * shows up in the next record. The country becomes its enum name, or null.
             */
            fun create(userModule: UserModule, appInfo: AppInfo): Adapter =
                Adapter({ userModule.userID }, { userModule.countryId?.name }, appInfo)
        }
    }
}
