/*
 * Sends one analytics event describing how the host app configured the SDK: its feature keys, the
 * UAT and dev flags and the environment's class name. create wraps an Analytics instance, and each
 * report becomes a Gdp.Event that Gdp.Adapter turns into an uploadable record.
 */
package com.torlatro.sdk

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

/**
 * Reports how the host app configured the SDK.
 */
internal interface TorlatroSDkReporter {

    fun reportConfiguredFeatures(config: Configuration)

    companion object {
        fun create(analytics: Analytics): TorlatroSDkReporter = object : TorlatroSDkReporter {
            // The feature keys are joined with commas into one string, so two configured features
            // give "A,B". The environment is reported only by its class's simple name, not by its
            // settings.
            override fun reportConfiguredFeatures(config: Configuration) = analytics.dispatch(
                Gdp.Event(
                    domain = "SDK",
                    subdomain = "Configuration",
                    page = "Configure",
                    action = "ConfiguredFeatures",
                    payload = JSONObject()
                        .put("features", config.features.keys.joinToString(","))
                        .put("uatMode", config.isUatMode)
                        .put("devMode", config.isDevMode)
                        .put("environment", config.environment.javaClass.simpleName),
                )
            )
        }
    }
}
