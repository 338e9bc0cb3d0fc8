package com.torlatro.sdk.core.auth.merchant

import com.torlatro.sdk.core.user.userconfig.UserConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * The state flow always holds a current value, null while nobody is signed in, so readers never
 * wait for a first value.
 */
interface UserConfigRepository {
    val state: StateFlow<UserConfig?>
    suspend fun logout()
}
