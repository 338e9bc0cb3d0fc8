/*
 * Answers whether the current user has the new network timeout beta enabled. It keeps the last
 * UserConfig delivered by the observed state on the given events loop, and each check reads that
 * cached copy.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig

internal class NetworkTimeoutBetaFlagManagerImpl(
    userConfigState: State<UserConfig?>,
    eventsLoop: EventsLoop
) : NetworkTimeoutBetaFlagManager {

    /**
     * This is null until the first observer callback, and also whenever the state holds null. In
     * both cases the check returns false.
     */
    private var userConfig: UserConfig? = null

    private val userConfigObserver = StateObserver<UserConfig?> {
        userConfig = it
    }

    init {
        // Updates arrive on eventsLoop, so the cached config changes only when that loop runs the
        // callback.
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    /**
     * Returns true only when the config exists, its betaFeatures are non-null and they contain the
     * flag; any missing link gives false.
     */
    override fun shouldSetNewTimeout(): Boolean =
        userConfig?.betaFeatures?.contains(BETA_FLAG_NEW_NETWORK_TIMEOUT) ?: false
}
