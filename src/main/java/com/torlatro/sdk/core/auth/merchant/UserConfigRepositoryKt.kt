package com.torlatro.sdk.core.auth.merchant

import android.content.Context
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.io.network.http.createCache
import com.torlatro.sdk.io.network.http.createHttpWrapper
import com.torlatro.sdk.meta.AppInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The repository starts following the account's token at once. Its requests go through the
 * network module's client, so they carry the account token, and keep their own cache for stale
 * answers when the service is down.
 */
fun createUserConfigRepository(
    context: Context,
    networkModule: NetworkModule,
    appInfo: AppInfo,
    accountRepository: AccountRepository,
): UserConfigRepository = UserConfigRepositoryImpl(
    CoroutineScope(Dispatchers.IO),
    accountRepository,
    createHttpWrapper(
        networkModule.client.newBuilder().cache(createCache(context, "userconfig")),
        accountRepository
    )
)
