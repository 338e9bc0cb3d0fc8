/*
 * Adapts a TorlatroAuth instance to MerchantConfig, turning its Success and Failure results into
 * Kotlin Result values that carry detailed user configs. All instances share one
 * MutableUserConfigState and one set of public LiveData, both held in top-level volatile fields.
 * Each constructor adds its LiveData to that set and builds the shared state only if none exists
 * yet. Each instance also mirrors the shared config into its own Authentication StateFlow.
 */
package com.torlatro.sdk.core.auth.merchant

import androidx.lifecycle.MutableLiveData
import com.torlatro.android.entities.UserConfig as EntityUserConfig
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.toDetailedUserConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result as ZalsavelResult
import com.zalsavel.android.core.data.result.Success
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Built by the first MerchantDefaultDetailedConfig and reused by later ones, even when they pass a
 * different TorlatroAuth.
 */
@Volatile
internal var mutableUserConfigState: MutableUserConfigState? = null

/**
 * Holds every LiveData passed to a constructor; MutableUserConfigState.publish posts each auth
 * state to all of them, and adding the same LiveData twice keeps one entry.
 */
@Volatile
internal var publicApis: MutableSet<MutableLiveData<User.AuthState>> = mutableSetOf()

/**
 * User config of the browser sign-in: TorlatroAuth fetches and refreshes it, and its listeners
 * feed the process-wide [MutableUserConfigState] that every public auth-state LiveData follows.
 */
internal class MerchantDefaultDetailedConfig(
    private val auth: TorlatroAuth,
    publicApi: MutableLiveData<User.AuthState>,
) : MerchantConfig {

    // Locking on the class object makes registration and the check-then-create atomic; without it,
    // two concurrent constructors could each build a state and register duplicate auth listeners.
    override val userConfigState: MutableUserConfigState = synchronized(MerchantDefaultDetailedConfig::class.java) {
        publicApis.add(publicApi)
        mutableUserConfigState ?: MutableUserConfigState(auth).also { mutableUserConfigState = it }
    }

    // Stays LoggedOut until the observer below delivers a non-null config.
    private val _authenticationState = MutableStateFlow<Authentication?>(Authentication.LoggedOut())
    override val authenticationState: StateFlow<Authentication?> = _authenticationState

    init {
        userConfigState.addObserver { config ->
            _authenticationState.value = config?.let { Authentication.LoggedIn.Authenticated(it) } ?: Authentication.LoggedOut()
        }
    }

    override val userConfig: Result<UserConfig>
        get() = auth.getUserConfig().toDetailed()

    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) =
        auth.getUserConfigAsync { onResult(it.toDetailed()) }

    override suspend fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig>) -> Unit) =
        auth.syncUserConfig(force) { onResult(it.toDetailed()) }

    override fun isLoggedIn(): Boolean = auth.isLoggedIn()

    // Success wraps the entity converted by toDetailedUserConfig; Failure passes its Throwable
    // through unchanged.
    private fun ZalsavelResult<EntityUserConfig, Throwable>.toDetailed(): Result<UserConfig> = when (this) {
        is Success -> Result.success(value.toDetailedUserConfig())
        is Failure -> Result.failure(error)
    }
}
