/*
 * Resolves a service name to a URL and records unhealthy URLs.
 */
package com.torlatro.sdk.core.auth.merchant.account

interface ServiceUrlRepository {
    suspend fun fetchUrl(token: String?, service: String): String
    suspend fun reportUnhealthyUrl(url: String)
}
