/*
 * Holds top-level SDK helpers for token providers, HTTP logging and backend environments. A
 * callback-based token provider is turned into a suspending one, so callers can await tokens in a
 * coroutine. A factory builds an OkHttp logging interceptor that sends its output to the SDK
 * logger. Backend environment tables are chosen by environment and can be redirected to one
 * backend address through a system property.
 */
@file:JvmName("TorlatroSDKKt")

package com.torlatro.sdk

import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.ConnectionOAuthToken
import com.torlatro.sdk.core.auth.ConnectionTokenProvider
import com.torlatro.sdk.core.auth.ConnectionTokenProviderAsync
import com.torlatro.sdk.core.auth.ConnectionTokenProviderCallback
import com.torlatro.sdk.core.auth.ConnectionTokenProviderResult
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.Sandbox
import com.torlatro.sdk.core.auth.Staging
import com.torlatro.sdk.core.auth.TokenRetrievalException
import com.torlatro.sdk.core.auth.makeProdEnvironment
import com.torlatro.sdk.core.auth.makeSandboxEnvironment
import com.torlatro.sdk.core.auth.makeStagingEnvironment
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Suspends until the provider invokes its callback; both outcomes resume successfully, so a token
 * failure comes back as a Failure value rather than a thrown exception.
 */
private fun toSuspending(provider: ConnectionTokenProviderAsync): ConnectionTokenProviderSuspending {
    return object : ConnectionTokenProviderSuspending {
        override suspend fun provideTokens(): ConnectionTokenProviderResult {
            return suspendCancellableCoroutine { cont ->
                provider.provideTokens(object : ConnectionTokenProviderCallback {
                    override fun onFailure(exception: TokenRetrievalException) {
                        cont.resumeWith(Result.success(ConnectionTokenProviderResult.Failure(exception)))
                    }

                    override fun onSuccess(token: ConnectionOAuthToken) {
                        cont.resumeWith(Result.success(ConnectionTokenProviderResult.Success(token)))
                    }
                })
            }
        }
    }
}

/**
 * Suspending providers are returned unchanged, and only the callback-based kind gets wrapped.
 */
internal fun ConnectionTokenProvider.asSuspending(): ConnectionTokenProviderSuspending {
    return when (this) {
        is ConnectionTokenProviderSuspending -> this
        is ConnectionTokenProviderAsync -> toSuspending(this)
    }
}

@Suppress("DEPRECATION")
fun createLoggingInterceptor(): HttpLoggingInterceptor {
    // Identity mapping that each message passes through before it is logged.
    val formatter: (String) -> String = { it }

    // Each OkHttp log line goes to the debug level of the SDK logger tagged OkHttp.
    val logger = HttpLoggingInterceptor.Logger { message ->
        Log.get("OkHttp").d(formatter(message))
    }

    val loggingInterceptor = HttpLoggingInterceptor(logger)

    // With level NONE nothing is logged until a caller raises the level on the returned
    // interceptor.
    loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

    return loggingInterceptor
}

/**
 * Any environment other than Staging or Sandbox falls back to production. When the system property
 * [BACKEND_URL_PROPERTY] is set, the service lookup and every fallback address are that one backend.
 */
fun makeEnvironment(environment: Environment, isUatMode: Boolean, clientId: String): BackendEnvironment =
    when (environment) {
        Staging -> makeStagingEnvironment(isUatMode, clientId)
        Sandbox -> makeSandboxEnvironment(isUatMode, clientId)
        else -> makeProdEnvironment(isUatMode, clientId)
    }.let { tables ->
        val url = System.getProperty(BACKEND_URL_PROPERTY) ?: return tables
        // Delegation keeps every other member of the selected table. Each fallback key stays, but
        // its addresses are replaced: if the table has fallback entries for two services, both now
        // point only to the property URL.
        object : BackendEnvironment by tables {
            override val serviceLookupUrl = url
            override val fallbackUrls = tables.fallbackUrls.mapValues { ServiceUrls.create(listOf(HttpUrl.parse(url))) }
        }
    }

/**
 * System property read by makeEnvironment to override the backend address.
 */
internal const val BACKEND_URL_PROPERTY = "torlatro.backend.url"
