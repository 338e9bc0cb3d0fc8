/*
 * Exposes a single check for whether the new network timeout beta flag is on. The factory hides
 * the implementation that keeps that check up to date.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig

public sealed interface NetworkTimeoutBetaFlagManager {

    public fun shouldSetNewTimeout(): Boolean

    public companion object {

        /**
         * The returned instance registers its observer on the state at construction time.
         */
        public fun create(
            userConfigState: State<UserConfig?>,
            eventsLoop: EventsLoop,
        ): NetworkTimeoutBetaFlagManager = NetworkTimeoutBetaFlagManagerImpl(userConfigState, eventsLoop)
    }
}
