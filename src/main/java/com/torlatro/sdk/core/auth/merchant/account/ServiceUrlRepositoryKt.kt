/*
 * Keeps one process-wide URL repository; the synchronized factory builds it on the first call, and
 * later calls return it, ignoring new arguments.
 */
package com.torlatro.sdk.core.auth.merchant.account

import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.io.network.http.account.AccountHttpWrapper

@Synchronized
internal fun createServiceUrlRepository(
    environment: BackendEnvironment,
    httpWrapper: AccountHttpWrapper,
    uat: Boolean
): ServiceUrlRepository {
    return repository ?: ServiceUrlRepositoryImpl(environment, httpWrapper, uat).also {
        repository = it
    }
}

private var repository: ServiceUrlRepository? = null
