package com.torlatro.sdk.core.auth.merchant

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.core.user.userconfig.UserConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * Readers and writers of the cached user config must use this same key.
 */
const val USER_CONFIG_KEY = "cached_user_config"

/**
 * The signed-in merchant's user config, however the SDK signs in.
 */
interface MerchantConfig {

    /**
     * Null while nobody is signed in.
     */
    val userConfigState: MutableState<UserConfig?>

    val authenticationState: StateFlow<Authentication?>

    /**
     * The current config, or a failure while nobody is signed in.
     */
    val userConfig: Result<UserConfig>

    fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit)

    /**
     * Fetches the config again; with [force] even when the one held is fresh.
     */
    suspend fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig>) -> Unit)

    fun isLoggedIn(): Boolean

    companion object {
        val TYPE: Class<MerchantConfig> = MerchantConfig::class.java

        internal fun create(factory: MerchantConfigFactory): MerchantConfig = factory.create()
    }
}
