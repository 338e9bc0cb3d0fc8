/*
 * Resolves the service URL for a token, asks the HTTP wrapper for the account at that URL, and
 * maps the request outcome onto a validation result. Validation always bypasses the wrapper's
 * cache. Plain account fetches keep the default of not bypassing it. Logout evicts that cache.
 */
package com.torlatro.sdk.core.auth.merchant.account.tokenvalidator

import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.auth.merchant.account.ServiceUrlRepository
import com.torlatro.sdk.core.auth.merchant.response.AccountResponse
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.io.network.http.RequestResult
import com.torlatro.sdk.io.network.http.account.AccountHttpWrapper

internal class UatTokenValidator(
    private val serviceUrlRepository: ServiceUrlRepository,
    private val httpWrapper: AccountHttpWrapper,
) : TokenValidator, Loggable {

    override val logTag: String = "UatTokenValidator"

    /**
     * The token goes to both the URL lookup and the account request, and the URL is looked up
     * under the SDK support service key.
     */
    private suspend fun fetchAccountInternal(
        token: String?,
        noCache: Boolean = false,
    ): RequestResult<AccountResponse> =
        serviceUrlRepository.fetchUrl(token, Service.SDKSupport.key)
            .let { httpWrapper.fetchAccount(token, it, noCache) }

    override suspend fun fetchAccount(token: String?): RequestResult<AccountResponse> = fetchAccountInternal(token)

    override suspend fun logout() = httpWrapper.evictCache()

    override suspend fun validate(token: String): ValidateResult {
        debug("Validating token")

        // Passes noCache as true, unlike fetchAccount.
        return fetchAccountInternal(token, true).also { result ->
            debug("Account result is received: $result")
        }.let { result ->
            when (result) {
                is RequestResult.Success<AccountResponse> -> ValidateResult.Success(result.value.accountId)

                is RequestResult.Failure<AccountResponse> -> when (result) {
                    is RequestResult.Failure.Not2XX -> if (result.code in arrayOf(401, 403, 407)) {
                        // Only 401, 403 and 407 count as rejection by the remote; any other
                        // non-2XX code, for example 404 or 500, gives CouldNotValidate instead.
                        warn("Token is rejected by remote with code: ${result.code}")

                        ValidateResult.Failure.InvalidatedByRemote
                    } else {
                        ValidateResult.Failure.CouldNotValidate
                    }

                    is RequestResult.Failure.IO, is RequestResult.Failure.CannotDeserialize ->
                        ValidateResult.Failure.CouldNotValidate
                }
            }
        }.also { validationResult ->
            debug("Token validation result: $validationResult")
        }
    }
}
