package com.torlatro.sdk.interceptors.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives a response that names no caching rule a short lifetime, so that the cache keeps it for
 * stale fallback when the service is down.
 */
class CacheControlFallbackInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful || response.header("Cache-Control") != null) return response
        return response.newBuilder().header("Cache-Control", "max-age=$MAX_AGE_SECONDS").build()
    }

    private companion object {
        const val MAX_AGE_SECONDS = 300
    }
}
