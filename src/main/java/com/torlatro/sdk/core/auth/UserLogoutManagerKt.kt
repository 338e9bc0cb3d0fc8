/*
 * Builds the logout manager on Dispatchers.IO, so logout and account-switch handling run on the IO
 * pool; callers supply only the two repositories, and JvmName fixes the Java class name.
 */
@file:JvmName("UserLogoutManagerKt")

package com.torlatro.sdk.core.auth

import com.torlatro.sdk.core.auth.merchant.UserConfigRepository
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository

import kotlinx.coroutines.Dispatchers

fun createUserLogoutManager(
    accountRepository: AccountRepository,
    userConfigRepository: UserConfigRepository,
): UserLogoutManager {
    return UserLoginManagerImpl(
        ioDispatcher = Dispatchers.IO,
        accountRepository = accountRepository,
        userConfigRepository = userConfigRepository
    )
}
