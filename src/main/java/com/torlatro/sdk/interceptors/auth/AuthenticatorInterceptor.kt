package com.torlatro.sdk.interceptors.auth

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Adds the bearer token to requests that carry no Authorization of their own, and answers a 401
 * once with a renewed token.
 */
internal class AuthenticatorInterceptor private constructor(
    private val factory: AuthInterceptorFactory,
) : Interceptor, Authenticator {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(AUTHORIZATION) != null) return chain.proceed(request)
        val token = runBlocking { factory.token() } ?: return chain.proceed(request)
        return chain.proceed(request.withToken(token))
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // A request that was already sent again is not retried twice.
        if (response.priorResponse != null) return null
        val rejected = response.request.header(AUTHORIZATION)?.removePrefix(BEARER) ?: return null
        val token = runBlocking { factory.renew(rejected) } ?: return null
        return response.request.withToken(token)
    }

    private fun Request.withToken(token: String) = newBuilder().header(AUTHORIZATION, BEARER + token).build()

    companion object {
        private const val AUTHORIZATION = "Authorization"
        private const val BEARER = "Bearer "

        fun create(factory: AuthInterceptorFactory) = AuthenticatorInterceptor(factory)
    }
}
