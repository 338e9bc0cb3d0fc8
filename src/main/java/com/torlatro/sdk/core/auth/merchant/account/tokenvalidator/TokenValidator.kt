/*
 * Declares how tokens are checked against the remote, plus a factory that always builds the
 * remote-backed implementation from the given URL repository and HTTP wrapper.
 */
package com.torlatro.sdk.core.auth.merchant.account.tokenvalidator

import com.torlatro.sdk.core.auth.merchant.account.ServiceUrlRepository
import com.torlatro.sdk.core.auth.merchant.response.AccountResponse
import com.torlatro.sdk.io.network.http.RequestResult
import com.torlatro.sdk.io.network.http.account.AccountHttpWrapper

internal fun createTokenValidator(
    serviceUrlRepository: ServiceUrlRepository,
    httpWrapper: AccountHttpWrapper,
): TokenValidator = UatTokenValidator(serviceUrlRepository, httpWrapper)

/**
 * Validates tokens by fetching the account for a token from remote.
 */
internal interface TokenValidator {
    // Validation outcomes, including remote rejection, come back as a ValidateResult value.
    suspend fun validate(token: String): ValidateResult
    // In the implementation, this only evicts the HTTP wrapper's cache.
    suspend fun logout()
    suspend fun fetchAccount(token: String?): RequestResult<AccountResponse>
}
