/*
 * Models sign-in state as a closed hierarchy in which LoggedOut carries no data and both LoggedIn
 * variants carry a UserConfig, so a when over it must handle exactly three cases.
 */
package com.torlatro.sdk.core.auth.merchant

import com.torlatro.sdk.core.user.userconfig.UserConfig

sealed interface Authentication {

    sealed interface LoggedIn : Authentication {
        val userConfig: UserConfig

        class Authenticated(
            override val userConfig: UserConfig
        ) : LoggedIn {
            /**
             * Shows only the config's userUUID, not the whole config.
             */
            override fun toString() = "Authenticated[${userConfig.userUUID}]"
        }

        class NotAuthenticated(
            override val userConfig: UserConfig
        ) : LoggedIn {
            override fun toString() = "NotAuthenticated[${userConfig.userUUID}]"
        }
    }

    class LoggedOut : Authentication {
        override fun toString() = "LoggedOut"
    }
}
