/*
 * Turns the observed user-config State into a StateFlow collected in a scope whose context is the
 * given dispatcher. With SharingStarted.Eagerly, collection begins at construction. The config is
 * null until the first value arrives, and after that it holds the latest value.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.core.user.userconfig.UserConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal class UserConfigRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    userConfig: State<UserConfig?>
) : UserConfigRepository, CoroutineScope {

    override val coroutineContext: CoroutineContext = ioDispatcher

    override val config: StateFlow<UserConfig?> = userConfig
        .asFlow()
        .stateIn(this, SharingStarted.Eagerly, null)
}
