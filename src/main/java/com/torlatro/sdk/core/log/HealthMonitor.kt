package com.torlatro.sdk.core.log

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.meta.AppInfo
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Sends the SDK's health reports to the reports endpoint: hourly in batches, or each at once with
 * autoSend. Each report carries whether the device was online when it was made.
 */
interface HealthMonitor {

    fun report(domain: String, page: String, action: String, details: Map<String, String> = emptyMap())

    companion object {
        fun create(context: Context, networkModule: NetworkModule, appInfo: AppInfo, autoSend: Boolean): HealthMonitor {
            val analytics = Analytics.Builder(context, autoSend)
                .adapter(Gdp.Adapter({ null }, { null }, appInfo))
                .interval(if (autoSend) 0L else 1L, TimeUnit.HOURS)
                .build()
            return object : HealthMonitor {
                override fun report(domain: String, page: String, action: String, details: Map<String, String>) =
                    analytics.dispatch(
                        Gdp.Event(
                            domain = domain,
                            subdomain = "Health",
                            page = page,
                            action = action,
                            payload = JSONObject(details).put("online", networkModule.connection !is Connection.Disconnected),
                        )
                    )
            }
        }
    }
}
