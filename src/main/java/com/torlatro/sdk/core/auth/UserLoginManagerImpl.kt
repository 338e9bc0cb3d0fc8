/*
 * Runs logout on a background scope, triggered either by an explicit logoutAsync call or by each
 * account-switch event. Both paths clear the stored user config, and one shared mutex keeps them
 * from overlapping. The collector starts in init, so switch events are handled from construction
 * on.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.core.auth.merchant.UserConfigRepository
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UserLoginManagerImpl(
    ioDispatcher: CoroutineDispatcher,
    private val accountRepository: AccountRepository,
    private val userConfigRepository: UserConfigRepository
) : UserLogoutManager, CoroutineScope, Loggable {

    override val logTag = "UserLogoutManager"

    /**
     * Because this is a plain Job, an uncaught failure in either coroutine cancels the whole
     * scope, including the account-switch collector.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()
    private val mutex = Mutex()

    init {
        handleAccountSwitch()
    }

    override fun logoutAsync(callback: () -> Unit) {
        debug("Logout requested")
        // The callback runs inside the lock on the scope's dispatcher after both repositories log
        // out; if either logout throws, the callback is skipped.
        launch {
            mutex.withLock {
                debug("Logging out")
                accountRepository.logout()
                logout()
                callback()
            }
        }
    }

    private fun handleAccountSwitch() {
        accountRepository.accountSwitchEvents
            .consumeAsFlow()
            .onEach {
                mutex.withLock {
                    debug("Switch account is requested. Logging out..")
                    logout()
                }
            }
            .launchIn(this)
    }

    private suspend fun logout() {
        userConfigRepository.logout()
        debug("User logged out")
    }
}
