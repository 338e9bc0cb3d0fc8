/*
 * Declares an HTTP client's settings, its ways to run a request and a Builder to make or copy one.
 * The synchronous overloads differ only in how a successful body is read: as text, into a class,
 * or through a TypeWrapper. The async overloads report through onResponse or onFailure instead of
 * returning. builder() starts from the BuilderImpl of HttpClientImpl.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/**
 * Runs [Request]s through its interceptors, answering a 401 through its [Authenticator]. Timeouts
 * are in milliseconds.
 */
interface HttpClient {
    val connectTimeout: Long
    val readTimeout: Long
    val interceptors: MutableList<Interceptor>
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val cookiesStorage: CookiesStorage?
    val authenticator: Authenticator?

    fun executeRequest(request: Request): Response<String>

    /** The body of a 2xx response is read as JSON into [responseBodyType]. */
    fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T>

    /**
     * A TypeWrapper keeps type arguments such as List<Item> that a KClass cannot carry.
     */
    fun <T : Any> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T>

    fun executeRequestAsync(request: Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)

    /**
     * Takes a function that makes the request rather than a finished Request.
     */
    fun executeRequestAsync(requestFactory: () -> Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)

    fun <T : Any> executeRequestAsync(request: Request, responseBodyType: KClass<T>, onResponse: (Response<T>) -> Unit, onFailure: (Throwable) -> Unit)

    /** A builder holding this client's settings. */
    fun newBuilder(): Builder

    interface Builder {
        /**
         * The timeouts are nullable here, while the built client's timeouts are plain Longs.
         */
        var connectTimeout: Long?
        var readTimeout: Long?
        var interceptors: MutableList<Interceptor>
        var sslSocketFactory: SSLSocketFactory?
        var trustManager: X509TrustManager?
        var cookiesStorage: CookiesStorage?
        var authenticator: Authenticator?

        fun connectionTimeout(timeout: Long): Builder = apply { connectTimeout = timeout }

        fun readTimeout(timeout: Long): Builder = apply { readTimeout = timeout }

        fun build(): HttpClient
    }

    companion object {
        fun builder(): Builder = HttpClientImpl.BuilderImpl()
    }
}
