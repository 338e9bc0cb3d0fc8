package com.torlatro.sdk.core.auth.merchant

import android.content.Context
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.meta.AppInfo

/**
 * Always returns null, so every caller must handle a missing repository.
 */
fun createUserConfigRepository(
    context: Context,
    networkModule: NetworkModule,
    appInfo: AppInfo,
    accountRepository: AccountRepository,
): UserConfigRepository? = null
