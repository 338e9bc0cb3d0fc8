/*
 * Holds the current detailed user config and turns TorlatroAuth's config and auth-state callbacks
 * into public User.AuthState values. Observers, updates and the stored value go through an inner
 * MutableState. The last detailed config is also cached in config, so a later LOGGED_IN state can
 * be published with profile and payment info. Each published state is posted on the main events
 * loop to every LiveData in the shared publicApis set.
 */
package com.torlatro.sdk.core.auth.merchant

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.toDetailedUserConfig
import com.torlatro.sdk.core.auth.toInfo
import com.torlatro.sdk.core.auth.toPaymentInfo
import com.torlatro.sdk.core.user.userconfig.DetailedUserConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig

class MutableUserConfigState(
    auth: TorlatroAuth,
) : MutableState<UserConfig?> {

    /**
     * Written only by updateConfig, which sets it to null when the listener reports no config;
     * read by updateState.
     */
    var config: DetailedUserConfig? = null

    val delegate = MutableState.create<UserConfig?>(null)

    init {
        // Registered once at construction; a null config from the listener stays null and
        // publishes LoggedOut.
        auth.registerUserConfigUpdateListener { config -> updateConfig(config?.toDetailedUserConfig()) }
        auth.registerAuthStateUpdateListener { state ->
            updateState(state)
        }
    }

    override fun addObserver(observer: StateObserver<UserConfig?>) {
        delegate.addObserver(observer)
    }

    override fun removeObserver(observer: StateObserver<UserConfig?>) {
        delegate.removeObserver(observer)
    }

    override fun update(action: (UserConfig?) -> UserConfig?): Boolean {
        return delegate.update(action)
    }

    fun updateConfig(userConfig: DetailedUserConfig?) {
        config = userConfig
        // The lambda ignores the previous value and always installs the new one.
        delegate.update { userConfig }
        val authState = userConfig
            ?.let { User.AuthState.LoggedIn(userConfig.toInfo(), userConfig.toPaymentInfo()) }
            ?: User.AuthState.LoggedOut

        publish(authState)
    }

    fun updateState(authState: AuthState) {
        val state = when (authState) {
            AuthState.INITIALIZING -> User.AuthState.Initial
            // Example: if LOGGED_IN arrives before any config callback, config is null and
            // LoggingIn is published; the next updateConfig then publishes LoggedIn.
            AuthState.LOGGED_IN -> config?.toInfo()?.let { User.AuthState.LoggedIn(it, config?.toPaymentInfo()) } ?: User.AuthState.LoggingIn
            AuthState.LOGGING_IN -> User.AuthState.LoggingIn
            // The when expression must cover every AuthState value; both logout states map to
            // LoggedOut.
            AuthState.LOGGING_OUT,
            AuthState.LOGGED_OUT,
            -> User.AuthState.LoggedOut
        }

        publish(state)
    }

    private fun publish(state: User.AuthState) {
        // The set is read at call time, so a LiveData registered later does not receive states
        // published earlier.
        publicApis.forEach {
            // Setting is skipped when the value already equals the new state. The check runs on the
            // main thread after the states posted before it, so it sees their values.
            EventsLoop.main.post {
                if (it.value != state) {
                    it.value = state
                }
            }
        }
    }

    override fun addObserver(
        observer: StateObserver<UserConfig?>,
        eventsLoop: EventsLoop,
    ) {
        delegate.addObserver(observer, eventsLoop)
    }
}
