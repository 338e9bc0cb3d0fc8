/*
 * Sends HTTP requests over HttpURLConnection. Each synchronous call runs the request through the
 * interceptor list, whose last element, CallServerInterceptor, opens the connection, writes
 * headers, cookies and body, and reads the status and response text. When a response is 401, the
 * authenticator may supply a new request, which is executed recursively with the earlier response
 * kept as priorResponse. The typed variants run the same chain and then deserialize only the
 * success body from JSON. The async variants run the same work on an executor and report to
 * callbacks, and BuilderImpl gathers settings and supplies default timeouts.
 */
package com.zalsavel.android.net

import com.zalsavel.android.net.HttpClient.Builder
import com.zalsavel.android.serialization.JsonDeserializer

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executor

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.reflect.KClass

internal class HttpClientImpl(
        override val connectTimeout: Long,
        override val readTimeout: Long,
        override val interceptors: MutableList<Interceptor>,
        override val sslSocketFactory: SSLSocketFactory?,
        override val trustManager: X509TrustManager?,
        override val cookiesStorage: CookiesStorage?,
        override val authenticator: Authenticator?,
        private val jsonDeserializer: JsonDeserializer = JsonDeserializer.create(),
        private val executor: Executor = httpClientExecutor.value,
        private val connectionFactory: (Request) -> HttpURLConnection = { request ->
            val connection = URL(request.url.url).openConnection() as HttpURLConnection

            if (connection is HttpsURLConnection && sslSocketFactory != null) {
                trustManager?.let {

                    val sslContext = SSLContext.getInstance("TLS")
                    sslContext.init(null, arrayOf<TrustManager>(it), SecureRandom())

                    // The socket factory is applied only when a trust manager is also set.
                    connection.sslSocketFactory = sslSocketFactory
                }
            }

            connection
        }
) : HttpClient {

    // Because CallServerInterceptor is an inner class, an interceptor copied from another client
    // is bound to that client, so it is replaced here by one bound to this instance.
    init {
        addCallServerInterceptor()
    }

    inner class CallServerInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response<String> {
            // The chain always starts with no prior response, and follow-ups made by the internal
            // executeRequest call themselves directly, so they do not pass through the
            // interceptors again.
            return executeRequest(chain.request, null)
        }
    }

    // Drops any existing CallServerInterceptor and appends a fresh one so it is always last in the chain
    private fun addCallServerInterceptor() {
        interceptors.iterator().apply {
            while(hasNext()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                if(next() is CallServerInterceptor) remove()
            }
        }
        interceptors.add(CallServerInterceptor())
    }

    private fun followUp(response: Response<*>): Request? {
        return when (response.code) {
            // A missing authenticator or a null result ends the follow-up loop.
            401 -> authenticator?.authenticate(response)
            else -> null
        }
    }

    private fun willDoOutput(request: Request): Boolean = when (request.method) {
        HttpMethod.POST, HttpMethod.PUT -> true
        else -> false
    }

    private fun readInputStream(inputStream: InputStream?): String? {

        // A missing stream, such as a null errorStream, gives null rather than an empty string.
        if (inputStream == null) return null

        // Line terminators are kept, so "a\nb" comes back as "a\nb".
        val buffer = StringBuffer()

        // use closes the reader and the stream, and InputStreamReader decodes with the platform
        // default charset.
        BufferedReader(InputStreamReader(inputStream)).use {
            buffer.append(it.readText())
        }

        return buffer.toString()
    }

    internal fun executeRequest(request: Request, priorResponse: Response<String>?): Response<String> {

        if (request.url.scheme == "https") {
            if (sslSocketFactory != null && trustManager != null) {
                SSLContext.getInstance("TLS").init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            }
        }

        val cookiesStorageWrapper = cookiesStorage?.let { CookiesStorageWrapper(it) }
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the responding host.
        val cookieManager: CookieManager? = cookiesStorageWrapper?.let { CookieManager(it, CookiePolicy.ACCEPT_ORIGINAL_SERVER) }
        val connection = connectionFactory(request)

        connection.apply {
            doInput = true
            doOutput = willDoOutput(request)
            // HttpURLConnection follows redirects itself, so followUp never sees a 3xx that was
            // followed.
            instanceFollowRedirects = true
            requestMethod = request.method.value
            // The timeouts are milliseconds narrowed from Long to Int.
            connectTimeout = this@HttpClientImpl.connectTimeout.toInt()
            readTimeout = this@HttpClientImpl.readTimeout.toInt()
            useCaches = true
        }

        // Multi-valued headers become one comma-joined value, so Accept [a, b] is sent as "a,b",
        // and a cookie header set below with the same name replaces it.
        for ((key, value) in request.headers.entries) connection.setRequestProperty(key, value.joinToString(","))

        // A map entry such as Cookie to [a=1, b=2] is sent as "a=1; b=2", and empty lists are
        // skipped so no blank header is set.
        cookieManager?.get(connection.url.toURI(), emptyMap())?.forEach {
            if (it.value.isNotEmpty()) connection.setRequestProperty(it.key, it.value.joinToString("; "))
        }

        request.body?.let {
            connection.setRequestProperty("Content-Length", it.contentLength.toString())
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            it.inputStream.use { inputStream -> inputStream.copyTo(connection.outputStream) }
        }

        val responseCode = connection.responseCode
        // For codes of 400 and up, getInputStream throws, so those bodies are read from
        // errorStream. At most one of success and error is non-null.
        val hasSuccessResponseCode = responseCode in 200..299

        val success = if (hasSuccessResponseCode) readInputStream(connection.inputStream) else null
        val error = if (hasSuccessResponseCode) null else readInputStream(connection.errorStream)

        // Set-Cookie headers are stored for the connection's final URL, and commit runs only after
        // that.
        cookieManager?.put(connection.url.toURI(), connection.headerFields)
        cookiesStorageWrapper?.commit()

        val headers = Headers()
        headers.putAll(connection.headerFields)

        val response = Response(responseCode, success, error, headers, request, priorResponse)

        val newRequest = followUp(response)

        // Each round wraps the previous response, so repeated 401s build a chain that ends when
        // the authenticator returns null.
        return if (newRequest != null) executeRequest(newRequest, response) else response
    }

    // This public entry runs all interceptors, with CallServerInterceptor last.
    override fun executeRequest(request: Request): Response<String> = InterceptorChain(interceptors, request = request).proceed(request)

    // Only a non-null body is deserialized, errorBody stays text, and the returned Response
    // carries the request passed here even if a follow-up produced the data.
    override fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T> {

        val response = executeRequest(request)

        return Response(
                response.code,
                response.body?.let { jsonDeserializer.deserialize(it, responseBodyType) },
                response.errorBody,
                response.headers,
                request,
                response.priorResponse
        )
    }

    // This variant is the same as the KClass one, but the TypeWrapper form lets generic types be
    // deserialized.
    override fun <T : Any> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T> {

        val response = executeRequest(request)

        return Response(
                response.code,
                response.body?.let { jsonDeserializer.deserialize(it, responseBodyTypeWrapper) },
                response.errorBody,
                response.headers,
                request,
                response.priorResponse
        )
    }

    // Errors thrown by the request or by onResponse itself are passed to onFailure, on the
    // executor thread.
    override fun executeRequestAsync(request: Request,
                                     onResponse: (Response<String>) -> Unit,
                                     onFailure: (Throwable) -> Unit) {

        executor.execute {
            try {
                onResponse.invoke(executeRequest(request))
            } catch (throwable: Throwable) {
                onFailure.invoke(throwable)
            }
        }
    }

    // The factory runs on the executor thread, and any exception it throws also reaches onFailure.
    override fun executeRequestAsync(requestFactory: () -> Request,
                                     onResponse: (Response<String>) -> Unit,
                                     onFailure: (Throwable) -> Unit) {

        executor.execute {
            try {
                onResponse.invoke(executeRequest(requestFactory.invoke()))
            } catch (throwable: Throwable) {
                onFailure.invoke(throwable)
            }
        }
    }

    // Deserialization errors reach onFailure as well.
    override fun <T : Any> executeRequestAsync(request: Request,
                                               responseBodyType: KClass<T>,
                                               onResponse: (Response<T>) -> Unit,
                                               onFailure: (Throwable) -> Unit) {

        executor.execute {
            try {
                onResponse.invoke(executeRequest(request, responseBodyType))
            } catch (throwable: Throwable) {
                onFailure.invoke(throwable)
            }
        }

    }

    override fun newBuilder(): Builder = BuilderImpl(this)

    class BuilderImpl() : Builder {

        override var connectTimeout: Long? = null
        override var readTimeout: Long? = null
        override var interceptors: MutableList<Interceptor> = mutableListOf()
        override var sslSocketFactory: SSLSocketFactory? = null
        override var trustManager: X509TrustManager? = null
        override var cookiesStorage: CookiesStorage? = null
        override var authenticator: Authenticator? = null


        constructor(httpClient: HttpClient) : this() {
            connectTimeout = httpClient.connectTimeout
            readTimeout = httpClient.readTimeout
            // The copied list includes the source client's CallServerInterceptor, which the new
            // client's init replaces.
            interceptors.addAll(httpClient.interceptors)
            sslSocketFactory = httpClient.sslSocketFactory
            trustManager = httpClient.trustManager
            cookiesStorage = httpClient.cookiesStorage
            authenticator = httpClient.authenticator
        }

        // The interceptor list is copied so later builder edits do not affect the built client,
        // and null timeouts become 15000 ms.
        override fun build(): HttpClient = HttpClientImpl(
                connectTimeout ?: 15000L,
                readTimeout ?: 15000L,
                interceptors.toMutableList(),
                sslSocketFactory,
                trustManager,
                cookiesStorage,
                authenticator,
        )
    }
}
