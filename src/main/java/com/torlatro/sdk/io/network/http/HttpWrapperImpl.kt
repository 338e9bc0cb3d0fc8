/*
 * Implements the wrapper's requests to the SDK support service. It resolves the service base url
 * through the account repository, appends a versioned path and query parameters, and hands the GET
 * to the shared makeRequest helper on the IO dispatcher.
 */
package com.torlatro.sdk.io.network.http

import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class HttpWrapperImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val httpClientBuilder: OkHttpClient.Builder,
    private val accountRepository: AccountRepository,
) : HttpWrapper {

    /**
     * Unknown response fields are ignored, so extra server fields do not fail decoding.
     */
    private val json by lazy { Json { ignoreUnknownKeys = true } }

    /**
     * Built once on first use, so changes to the builder after that are not seen.
     */
    private val httpClient by lazy {
        httpClientBuilder.build()
    }

    private suspend fun getSdkSupportUrl(path: String): HttpUrl {
        return accountRepository
            .fetchServiceUrl(Service.SDKSupport.key)
            .toHttpUrl()
            .newBuilder()
            .addPathSegments(path)
            .build()
    }

    override fun evictCache() {
        // A builder configured without a cache makes this a no-op.
        httpClient.cache?.evictAll()
    }

    override suspend fun <T> makeSdkSupportServiceRequest(
        path: String,
        type: KType,
        queryParams: List<Pair<String, String>>,
        allowStaleCacheOnFailure: Boolean,
    ): RequestResult<T> = withContext(ioDispatcher) {
        // For path "config" this yields <base>/v1/config with each pair appended as a query
        // parameter, in list order and keeping duplicates.
        val url = getSdkSupportUrl("v1/$path").newBuilder()
            .apply { queryParams.forEach { addQueryParameter(it.first, it.second) } }
            .build()

        val request = Request.Builder().url(url).get().build()
        makeRequest(httpClient, json, request, type, allowStaleCacheOnFailure)
    }
}
