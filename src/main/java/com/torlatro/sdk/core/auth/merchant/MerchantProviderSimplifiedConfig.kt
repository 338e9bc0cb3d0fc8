/*
 * Serves user config from a UserConfigRepository: reads, async and sync calls all wrap the
 * repository's current value and fail when it is null. At construction, a coroutine on the given
 * IO dispatcher starts collecting the repository's state flow. For each value, it stores the
 * config in userConfigState and posts the matching auth state to the public LiveData. On login it
 * also sets the Datadog user id to the config's UUID. The authentication state flow is supplied by
 * the caller rather than derived here.
 */
package com.torlatro.sdk.core.auth.merchant

import androidx.lifecycle.MutableLiveData
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.toInfo
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.user.userconfig.SimplifiedUserConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class MerchantProviderSimplifiedConfig(
    ioDispatcher: CoroutineDispatcher,
    private val userConfigRepository: UserConfigRepository,
    private val publicApi: MutableLiveData<User.AuthState>,
    private val datadogUtil: DatadogUtil,
    override val authenticationState: StateFlow<Authentication>,
) : MerchantConfig, Module, Loggable, CoroutineScope {

    /**
     * Holds only SimplifiedUserConfig values, because the collector stores null for any other
     * subtype.
     */
    override val userConfigState: MutableState<UserConfig?> = MutableState.create(null)

    /**
     * A fresh Job per instance, so cancelling this scope stops the collector launched in init.
     */
    override var coroutineContext: CoroutineContext = ioDispatcher + Job()

    init {
        updateUserConfigState()
    }

    override val userConfig: Result<UserConfig> get() = asConfigResult(userConfigRepository.state.value)

    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) = onResult(asConfigResult(userConfigRepository.state.value))

    /**
     * force is ignored and nothing is fetched; the current repository value is returned at once.
     */
    override suspend fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig>) -> Unit) =
        onResult(asConfigResult(userConfigRepository.state.value))

    /**
     * True whenever the repository holds any non-null config, whatever its subtype.
     */
    override fun isLoggedIn(): Boolean = asConfigResult(userConfigRepository.state.value).isSuccess

    private fun asConfigResult(userConfig: UserConfig?): Result<UserConfig> {
        userConfig
            ?: return Result.failure(Exception("User config is not set"))
        return Result.success(userConfig)
    }

    private fun updateUserConfigState() {
        userConfigRepository.state.onEach { state ->
            val config = asConfigResult(state).getOrNull() as? SimplifiedUserConfig
            userConfigState.update { config }
            if (config == null) {
                // postValue is used because this runs on the IO dispatcher rather than the main
                // thread.
                publicApi.postValue(User.AuthState.LoggedOut)
            } else {
                datadogUtil.setDataDogUserId(config.userUUID)
                // LoggedIn here carries no payment info.
                publicApi.postValue(User.AuthState.LoggedIn(config.toInfo(), null))
            }
        }.launchIn(this)
    }
}
