/*
 * Exposes the user config as a StateFlow through one shared instance. The first create call builds
 * it on Dispatchers.IO, and later calls return that same instance, ignoring their argument.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.core.user.userconfig.UserConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

internal interface UserConfigRepository {
    val config: StateFlow<UserConfig?>

    companion object {
        private var repository: UserConfigRepository? = null

        @Synchronized
        fun create(userConfig: State<UserConfig?>): UserConfigRepository =
            repository ?: UserConfigRepositoryImpl(Dispatchers.IO, userConfig).also { repository = it }
    }
}
