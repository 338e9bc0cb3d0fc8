/*
 * Collects SDK setup through DSL builders: auth and customAuth each replace authConfig, logging
 * replaces the log config, and addFeature stores features by ID. Defaults come from a fresh
 * settings object, so UAT mode and shared reader settings start off.
 */
package com.torlatro.sdk

import android.content.Context
import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.Production
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.FeatureConfig

class Configuration internal constructor(internal val context: Context) {

    internal var deviceId: String? = null

    /**
     * Must stay above isUatMode and isSimplifiedUserConfig, because Kotlin runs property
     * initializers in declaration order and those two read it.
     */
    private val configurationSettings = createConfigurationSettings()

    /**
     * Unset until auth, customAuth or build runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var authConfig: AuthConfigType
    internal var logging: LogConfig = LogConfig()
    internal var backendEnvironment: BackendEnvironment? = null
    internal var debug = false
    internal var external: ExternalConfig? = null
    val features: MutableMap<String, FeatureConf> = mutableMapOf()
    var environment: Environment = Production
    var isUatMode: Boolean = configurationSettings.isUatMode
    var isDevMode: Boolean = false

    /**
     * When enabled, reader settings are shared with all logged-in users instead of being
     * user-specific.
     */
    internal val isSimplifiedUserConfig: Boolean = configurationSettings.isSimplifiedUserConfig

    fun auth(init: AuthConfig.() -> Unit): AuthConfigType {
        val auth = AuthConfig()
        auth.init()

        authConfig = auth
        return auth
    }

    /**
     * Overwrites whatever auth set, so the last call to auth or customAuth decides which config is
     * used.
     */
    fun customAuth(init: AuthConfigConnectionToken.() -> Unit): AuthConfigType {
        val customAuth = AuthConfigConnectionToken()
        customAuth.init()

        authConfig = customAuth
        return customAuth
    }

    fun logging(init: LogConfig.() -> Unit): LogConfig {
        val log = LogConfig()
        log.init()

        logging = log
        return log
    }

    /**
     * A feature whose ID is already present replaces the earlier entry.
     */
    fun addFeature(feature: FeatureConfig) {
        features[feature.ID] = feature.create()
    }

    fun addFeature(feature: FeatureConf) {
        features[feature.ID] = feature
    }

    internal companion object {
        @JvmStatic
        fun build(
            context: Context,
            auth: AuthConfig,
            log: LogConfig,
        ): Configuration {
            return Configuration(context).also {
                it.authConfig = auth
                it.logging = log
            }
        }
    }
}
