/*
 * Builds an on-disk OkHttp response cache and adds an interceptor pair that lets requests to
 * chosen endpoints share one cache entry whatever their query string. The application interceptor
 * strips the query before the cache is checked and carries the full url in a header. The network
 * interceptor runs only when the cache forwards the request, and it restores that url for the real
 * call.
 */
package com.torlatro.sdk.io.network.http

import android.content.Context
import com.torlatro.sdk.commons.util.Log
import java.io.File
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

private const val PREFIX_CACHE_NAME = "http-cache-paypal-sdk"

/**
 * Each suffix gets its own directory under the app cache dir; the default limit is 5 * 1024 * 1024
 * = 5,242,880 bytes.
 */
internal fun createCache(context: Context, suffix: String, maxSize: Long = 5 * 1024 * 1024): Cache =
    Cache(File(context.cacheDir, "$PREFIX_CACHE_NAME-$suffix"), maxSize)

/**
 * For requests whose last path segment is one of [paths] all the query parameters are stripped,
 * so the cache sees the url without them. The original url is restored in the network interceptor
 * (after the request was checked against the cache).
 */
internal fun OkHttpClient.Builder.stripQueryParamsForCaching(
    paths: Set<String>,
): OkHttpClient.Builder {
    val logger = Log.get("QueryParamStripperInterceptor")
    return addInterceptor(object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val path = originalRequest.url.pathSegments.lastOrNull()

            // Only the last path segment is compared, so with "config" in paths, /a/config?x=1 and
            // /a/config?x=2 both become /a/config and share one cache entry.
            return if (path != null && paths.contains(path)) {
                val originalUrl = originalRequest.url
                val strippedQueryParamsUrl = originalUrl.newBuilder().query(null).build()

                logger.d("Stripped query params, before: $originalUrl after: $strippedQueryParamsUrl")

                val newRequest = originalRequest
                    .newBuilder()
                    .url(strippedQueryParamsUrl)
                    .header("X-Original-Url", originalUrl.toString())
                    .build()
                chain.proceed(newRequest)
            } else {
                chain.proceed(originalRequest)
            }
        }
    }).addNetworkInterceptor(object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val originalUrl = originalRequest.header("X-Original-Url")

            // A missing header means the request was not stripped, so it passes through unchanged.
            return if (originalUrl != null) {
                val updatedRequest = originalRequest
                    .newBuilder()
                    .url(originalUrl)
                    .removeHeader("X-Original-Url")
                    .build()

                logger.d("Using original url for the network request: ${updatedRequest.url}")

                // The response is rebuilt around the stripped request, so the cache stores it
                // under the stripped url, not the full one.
                chain
                    .proceed(updatedRequest)
                    .newBuilder()
                    .request(originalRequest)
                    .build()
            } else {
                chain.proceed(originalRequest)
            }
        }
    })
}
