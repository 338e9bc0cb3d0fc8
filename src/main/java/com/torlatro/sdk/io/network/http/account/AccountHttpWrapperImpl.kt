/*
 * Fetches account data and service-URL lookups with OkHttp on an injected dispatcher, and decodes
 * JSON while ignoring unknown keys. Two lazily built clients share the same interceptors and
 * timeout but keep separate caches. Requests carry a bearer token when one is given; without one
 * they are limited to the cache. makeRequest turns each response into a RequestResult.
 */
package com.torlatro.sdk.io.network.http.account

import android.content.Context
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.analytics.datadog.configureDatadog
import com.torlatro.sdk.core.auth.merchant.response.AccountResponse
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.createLoggingInterceptor
import com.torlatro.sdk.interceptors.UserAgentInterceptor
import com.torlatro.sdk.interceptors.network.CacheControlFallbackInterceptor
import com.torlatro.sdk.io.network.http.RequestResult
import com.torlatro.sdk.io.network.http.createCache
import com.torlatro.sdk.io.network.http.makeRequest
import com.torlatro.sdk.io.network.http.timeout
import com.torlatro.sdk.meta.AppInfo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class AccountHttpWrapperImpl(
    private val ioDispatcher: CoroutineDispatcher,
    context: Context,
    appInfo: AppInfo,
    datadogUtil: DatadogUtil,
) : AccountHttpWrapper, Loggable {

    override val logTag: String = "AccountHttpWrapper"

    private val json by lazy {
        Json {
            ignoreUnknownKeys = true
        }
    }

    /**
     * Built on first use. The 60-second timeout and the "account" cache apply to every request,
     * and evictCache clears only this cache.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(appInfo))
            .addInterceptor(createLoggingInterceptor())
            .configureDatadog(datadogUtil)
            .cache(createCache(context, "account"))
            .timeout(60.toDuration(DurationUnit.SECONDS))
            .build()
    }

    /**
     * newBuilder keeps the base client's interceptors and timeout but swaps the cache, so
     * service-URL lookups are stored apart from account responses and survive evictCache.
     */
    private val serviceUrlsHttpClient by lazy {
        httpClient.newBuilder()
            .addNetworkInterceptor(CacheControlFallbackInterceptor())
            .cache(createCache(context, "serviceurls"))
            .build()
    }

    // Without a token only a cached response may be served
    private fun Request.Builder.addTokenOrFetchOnlyCache(token: String?): Request.Builder = apply {
        if (token != null) {
            val bearerToken = String.format("Bearer %s", token)
            addHeader("Authorization", bearerToken)
        } else {
            // With onlyIfCached, OkHttp never goes to the network; a cache miss returns a
            // synthetic 504 response instead.
            cacheControl(
                CacheControl.Builder()
                    .onlyIfCached()
                    .build()
            )
        }
    }

    override fun evictCache() {
        httpClient.cache?.evictAll()
    }

    override suspend fun fetchAccount(
        token: String?,
        serviceUrl: String,
        noCache: Boolean
    ): RequestResult<AccountResponse> = withContext(ioDispatcher) {
        // require throws IllegalArgumentException when noCache is set without a token, so any
        // cache-bypassing request always carries a bearer token.
        require(!(noCache && token == null)) { "Cannot make network request without token. Try setting noCache param to false or set a token" }
        val url = serviceUrl.toHttpUrl().newBuilder()
            .addPathSegment(PATH_SEGMENT_V1)
            .addPathSegment(PATH_SEGMENT_ACCOUNT)
            .build()
        Request.Builder()
            .url(url)
            .get()
            .addTokenOrFetchOnlyCache(token)
            .apply {
                // Runs after addTokenOrFetchOnlyCache, so it replaces any Cache-Control header set
                // there.
                if (noCache) cacheControl(CacheControl.Builder().noCache().build())
            }
            .build()
            .run {
                makeRequest(httpClient, json, this, !noCache)
            }
    }

    override suspend fun fetchServiceUrls(
        token: String?,
        lookupUrl: String,
        uat: Boolean
    ): RequestResult<Map<String, List<String>>> =
        withContext(ioDispatcher) {
            val url = lookupUrl.toHttpUrl()
                .newBuilder()
                .addPathSegment(PATH_SEGMENT_SERVICE_URLS)
                .apply {
                    if (uat) addPathSegment(PATH_SEGMENT_SERVICE_UAT)
                }
                .build()
            // Without a token only a cached lookup may be served.
            val request = Request
                .Builder()
                .addTokenOrFetchOnlyCache(token)
                .url(url)
                .get()
                .build()

            // Goes through the service-URL client, so the response is stored in that client's own
            // cache and passes through the fallback network interceptor.
            makeRequest(serviceUrlsHttpClient, json, request, true)
        }

    /**
     * The port comes from HttpUrl, so a URL without an explicit port gets the scheme default, for
     * example 443 for https.
     */
    override fun parseUrl(url: String): UrlParts {
        return url.toHttpUrl().let { httpUrl ->
            UrlParts(httpUrl.scheme, httpUrl.host, httpUrl.port)
        }
    }
}
