package com.torlatro.sdk.interceptors

import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * Reads a one-shot request body into memory, so that the request can be sent again after the
 * authenticator has renewed its token.
 */
class OneShotBodyTransformerInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        if (body == null || !body.isOneShot()) return chain.proceed(request)
        val bytes = Buffer().also { body.writeTo(it) }.readByteArray()
        return chain.proceed(request.newBuilder().method(request.method, bytes.toRequestBody(body.contentType())).build())
    }
}
