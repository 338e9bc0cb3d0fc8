/*
 * Builds one shared account repository per process and maps token validation results to short
 * reason labels.
 */
package com.torlatro.sdk.core.auth.merchant.account

import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.commons.SecureStorage
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.core.auth.merchant.account.tokenvalidator.TokenValidator
import com.torlatro.sdk.core.auth.merchant.account.tokenvalidator.ValidateResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Synchronized so two concurrent first calls cannot each build a repository; later calls return
 * the stored instance and ignore their arguments.
 */
@Synchronized
internal fun createAccountRepository(
    tokenProvider: ConnectionTokenProviderSuspending,
    tokenValidator: TokenValidator,
    serviceUrlRepository: ServiceUrlRepository,
    environment: BackendEnvironment,
    secureStorage: SecureStorage,
): AccountRepository =
    accountRepository ?: AccountRepositoryImpl(
        CoroutineScope(Dispatchers.IO),
        tokenProvider,
        tokenValidator,
        serviceUrlRepository,
        secureStorage
    ).also {
        accountRepository = it
    }

private var accountRepository: AccountRepository? = null

/**
 * Maps each validation result to a fixed label, e.g. InvalidatedByRemote gives
 * "InvalidatedByRemote"; the when has no else branch, so a new result subtype must be added here.
 */
internal fun ValidateResult.toValidationFailReason(): String = when (this) {
    is ValidateResult.Success -> "Success"
    is ValidateResult.Failure.CouldNotValidate -> "Invalid"
    is ValidateResult.Failure.InvalidatedByRemote -> "InvalidatedByRemote"
}

private const val STORAGE_KEY_ACCOUNT_ID = "account_repository_account_id"
