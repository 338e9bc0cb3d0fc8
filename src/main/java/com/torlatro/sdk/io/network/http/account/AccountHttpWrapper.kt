/*
 * Declares account networking: fetching an account response and a service-URL map, each wrapped in
 * RequestResult, plus splitting a URL into parts and clearing cached responses.
 */
package com.torlatro.sdk.io.network.http.account

import com.torlatro.sdk.core.auth.merchant.response.AccountResponse
import com.torlatro.sdk.io.network.http.RequestResult

interface AccountHttpWrapper {
    suspend fun fetchAccount(
        token: String?,
        serviceUrl: String,
        noCache: Boolean = false,
    ): RequestResult<AccountResponse>

    suspend fun fetchServiceUrls(
        token: String?,
        lookupUrl: String,
        uat: Boolean
    ): RequestResult<Map<String, List<String>>>

    fun parseUrl(url: String): UrlParts

    fun evictCache()
}
