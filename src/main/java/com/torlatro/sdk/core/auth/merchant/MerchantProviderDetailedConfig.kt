/*
 * Keeps the merchant's detailed user config in step with the auth module: start restores the
 * encrypted copy when already signed in, then observes auth state, syncing on LOGGED_IN, flagging
 * LoggingIn and clearing on LOGGED_OUT. publish and clear each update storage, userConfigState,
 * authenticationState and the public LiveData together, so those agree. syncUserConfig and clear
 * share one mutex, so a fetch in progress and a sign-out do not interleave.
 */
package com.torlatro.sdk.core.auth.merchant

import androidx.lifecycle.MutableLiveData
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.SecureStorage
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.auth.AuthModule
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.toDetailedUserConfig
import com.torlatro.sdk.core.auth.toInfo
import com.torlatro.sdk.core.auth.toPaymentInfo
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.shadow.UserConfigMapper
import com.torlatro.sdk.core.user.shadow.UserConfigShadow
import com.torlatro.sdk.core.user.userconfig.DetailedUserConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.meta.AppInfo
import com.zalsavel.android.auth.AuthState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * User config of the host-app token provider: fetched from the user-config service with the auth
 * module's token once signed in, kept encrypted under [USER_CONFIG_KEY] for the next start, and
 * dropped on sign-out.
 */
internal class MerchantProviderDetailedConfig(
    private val authModule: AuthModule,
    private val networkModule: NetworkModule,
    private val service: ServiceProvider,
    private val appInfo: AppInfo,
    private val publicApi: MutableLiveData<User.AuthState>,
    private val storage: SecureStorage,
    private val datadogUtil: DatadogUtil,
) : MerchantConfig, Module, Loggable {

    override val logTag = "MerchantProviderDetailedConfig"

    override val userConfigState: MutableState<UserConfig?> = MutableState.create(null)

    /**
     * Starts as LoggedOut rather than null, so collectors see a signed-out state before any config
     * arrives.
     */
    private val _authenticationState = MutableStateFlow<Authentication?>(Authentication.LoggedOut())
    override val authenticationState: StateFlow<Authentication?> = _authenticationState

    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    /**
     * Each change is handled in a new coroutine on the SDK scope, so the observer itself returns
     * at once.
     */
    private val authObserver = StateObserver<AuthState?> { state ->
        TorlatroScope.sdk.launch {
            when (state) {
                // Non-forced, so a config already held is reused instead of fetched again.
                AuthState.LOGGED_IN -> syncUserConfig(false) {}
                // postValue may be called from any thread, unlike setValue.
                AuthState.LOGGING_IN -> publicApi.postValue(User.AuthState.LoggingIn)
                AuthState.LOGGED_OUT -> clear()
                else -> Unit
            }
        }
    }

    /**
     * Failure carries an IllegalStateException until a config is published.
     */
    override val userConfig: Result<UserConfig>
        get() = userConfigState.value?.let { Result.success(it) } ?: Result.failure(IllegalStateException("User config is not set"))

    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) = onResult(userConfig)

    override suspend fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig>) -> Unit) {
        // Held across the fetch, so concurrent syncs run one at a time; a second non-forced sync
        // then finds the first one's config and returns it without a request.
        val result = mutex.withLock {
            if (!force) userConfigState.value?.let { return@withLock Result.success(it) }
            runCatching { fetch() }
                .onSuccess { publish(it) }
                .onFailure { warn("Cannot fetch user config", it) }
        }
        // Called after the lock is released, so a callback that syncs again does not deadlock on
        // the non-reentrant Mutex.
        onResult(result)
    }

    override fun isLoggedIn(): Boolean = authModule.authState.value == AuthState.LOGGED_IN

    override fun start() {
        TorlatroScope.sdk.launch {
            // Restores only when signed in and nothing is held; a missing entry or unreadable JSON
            // yields null and nothing is published.
            if (isLoggedIn() && userConfigState.value == null) {
                storage.get(USER_CONFIG_KEY)
                    ?.let { runCatching { json.decodeFromString<DetailedUserConfig>(it) }.getOrNull() }
                    ?.let { publish(it) }
            }
            // Registered after the restore, so non-forced syncs from later LOGGED_IN states reuse
            // the restored config.
            authModule.authState.addObserver(authObserver)
        }
    }

    override fun stop() {
        authModule.authState.removeObserver(authObserver)
    }

    private suspend fun fetch(): DetailedUserConfig = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed so exactly one separator precedes the path: a base with or
        // without a final slash both end in base/userconfig.
        val url = service.url(Service.ApiAuthenticated).trimEnd('/') + "/" + PATH_USER_CONFIG
        // execute blocks, hence the IO dispatcher; use closes the response on every path,
        // including the throw for a non-success code.
        networkModule.client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("User config answered ${response.code}")
            UserConfigMapper().map(json.decodeFromString<UserConfigShadow>(response.body?.string().orEmpty()))
                .toDetailedUserConfig()
        }
    }

    private suspend fun publish(config: DetailedUserConfig) {
        // Stored first, then set in memory, so the flow, the state and the LiveData all carry the
        // same config.
        storage.save(USER_CONFIG_KEY, json.encodeToString(config))
        userConfigState.update { config }
        _authenticationState.value = Authentication.LoggedIn.Authenticated(config)
        datadogUtil.setDataDogUserId(config.userUUID)
        publicApi.postValue(User.AuthState.LoggedIn(config.toInfo(), config.toPaymentInfo()))
    }

    /**
     * Waits for any sync holding the mutex, so a config fetched just before sign-out is cleared
     * after it is published rather than reappearing.
     */
    private suspend fun clear() = mutex.withLock {
        storage.remove(USER_CONFIG_KEY)
        userConfigState.update { null }
        _authenticationState.value = Authentication.LoggedOut()
        publicApi.postValue(User.AuthState.LoggedOut)
    }

    private companion object {
        const val PATH_USER_CONFIG = "userconfig"
    }
}
