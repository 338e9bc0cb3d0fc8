/*
 * Implements NetworkClient on top of HttpClient: GET requests with query parameters, JSON POST
 * requests and multipart file uploads, all sent asynchronously. Each call builds its request
 * inside a lambda passed to executeRequestAsync and hands both outcomes to a fresh
 * CallbackWrapper. The wrapper invalidates the service URL on server errors and forwards only
 * IOException failures to the caller. The overloads that take timeouts build a separate client for
 * that one call. Cookie lookup rebuilds the service URL as an OkHttp URL so the cookie jar can
 * match it.
 */
package com.torlatro.sdk.commons.network

import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request
import okhttp3.Cookie
import okhttp3.CookieJar
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

class NetworkClientImpl(
    private val serviceUrl: ServiceUrl,
    private val httpClient: HttpClient,
    private val cookieJar: CookieJar,
    private val singleInstanceKey: String
) : NetworkClient {

    override fun getCookiesForRequest(path: String): List<Cookie> {
        val url = HttpUrl.parse(serviceUrl.url(path))
        // Rebuild the URL as an OkHttp URL so the cookie jar can match it
        val builder = okhttp3.HttpUrl.Builder().scheme(url.scheme).host(url.host)
        // Only the scheme, host and path segments are copied, so the query string of the parsed
        // URL has no effect on which cookies are loaded.
        url.pathSegments.forEach {
            builder.addPathSegment(it)
        }
        return cookieJar.loadForRequest(builder.build())
    }

    /**
     * Returns the constructor key unchanged on every access.
     */
    override val localClientSessionId get() = singleInstanceKey

    /**
     * Each entry in params becomes a query parameter on the resolved path; for example, path "a"
     * with {q=1} requests serviceUrl.url("a") with q=1 appended.
     */
    override fun request(path: String, params: Map<String, String>, callback: NetworkClient.Callback) {
        val wrapper = CallbackWrapper(serviceUrl, callback)

        // The request is supplied as a lambda, and each call creates its own wrapper so that
        // responses reach the matching callback.
        httpClient.executeRequestAsync({
            request {
                val urlBuilder = HttpUrl.Builder(HttpUrl.parse(serviceUrl.url(path)))
                params.forEach {
                    urlBuilder.queryParam(it.key, it.value)
                }
                setUrl(urlBuilder.build())
                setMethod(HttpMethod.GET)
            }
        }, wrapper::onResponse, wrapper::onFailure)
    }

    override fun requestWithBaseUrl(json: String, headers: Map<String, String>, callback: NetworkClient.Callback) {
        // Posts the JSON to the service's base URL with no path appended.
        executePostRequest(HttpUrl.parse(serviceUrl.baseUrl()), json, headers, callback)
    }

    override fun requestWithNewUrl(url: String, json: String, headers: Map<String, String>, callback: NetworkClient.Callback) {
        executePostRequest(HttpUrl.parse(url), json, headers, callback)
    }

    override fun upload(path: String, name: String, file: File, contentType: String, fileName: String, callback: NetworkClient.Callback) {
        val wrapper = CallbackWrapper(serviceUrl, callback)

        httpClient.executeRequestAsync({
            request {
                setUrl(HttpUrl.parse(serviceUrl.url(path)))
                setMethod(HttpMethod.POST)

                multiPartFormDataBody {
                    file {
                        this.name = name
                        this.file = file
                        this.fileName = fileName
                        // The caller's content-type string is always paired with the UTF-8
                        // charset, whatever the type.
                        this.contentType = ContentType(contentType, Charset.forName("UTF-8"))
                    }
                }
            }
        }, wrapper::onResponse, wrapper::onFailure)
    }

    override fun request(path: String, params: Map<String, String>, callback: NetworkClient.Callback, connectionTimeout: Long, readTimeout: Long) {
        val wrapper = CallbackWrapper(serviceUrl, callback)
        // A separate client carrying the given timeouts is built for this call only; the
        // httpClient field is not reassigned.
        httpClient.newBuilder()
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .build()
            .executeRequestAsync({
                request {
                    val urlBuilder = HttpUrl.Builder(HttpUrl.parse(serviceUrl.url(path)))
                    params.forEach {
                        urlBuilder.queryParam(it.key, it.value)
                    }
                    setUrl(urlBuilder.build())
                    setMethod(HttpMethod.GET)
                }
            }, wrapper::onResponse, wrapper::onFailure)
    }

    override fun request(path: String, json: String, callback: NetworkClient.Callback, headers: Map<String, String>) {
        executePostRequest(HttpUrl.parse(serviceUrl.url(path)), json, headers, callback)
    }

    override fun request(path: String, json: String, callback: NetworkClient.Callback, headers: Map<String, String>, connectionTimeout: Long, readTimeout: Long) {
        val replacingClient = httpClient.newBuilder()
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .build()
        executePostRequest(HttpUrl.parse(serviceUrl.url(path)), json, headers, callback, replacingClient)
    }

    private fun createJsonRequestBody(json: String): RequestBody {
        return object : RequestBody {
            override val contentType = ContentType.APPLICATION_JSON
            /**
             * The length counts UTF-8 bytes, not characters: "é" is one character but two bytes.
             * This matches byteInputStream, which also encodes as UTF-8.
             */
            override val contentLength = json.toByteArray(Charsets.UTF_8).size.toLong()
            /**
             * Each read of this property returns a new stream over the JSON, so the body can be
             * read more than once.
             */
            override val inputStream: InputStream
                get() = json.byteInputStream()
        }
    }

    /**
     * The httpClient parameter shadows the field and defaults to it; only the timeout overload
     * passes its own client.
     */
    private fun executePostRequest(url: HttpUrl, json: String, headers: Map<String, String> = emptyMap(), callback: NetworkClient.Callback, httpClient: HttpClient = this.httpClient) {
        val wrapper = CallbackWrapper(serviceUrl, callback)
        httpClient.executeRequestAsync({
            request {
                setUrl(url)
                setMethod(HttpMethod.POST)
                headers.forEach {
                    header(it.key, it.value)
                }
                setBody(createJsonRequestBody(json))
            }
        }, wrapper::onResponse, wrapper::onFailure)
    }

    class CallbackWrapper(val url: ServiceUrl, val callback: NetworkClient.Callback) {

        fun onFailure(e: Throwable) {
            // Only I/O failures reach the callback. Any other throwable is rethrown on whichever
            // thread invokes onFailure.
            when (e) {
                is IOException -> callback.onFailure(e)
                else -> throw e
            }
        }

        fun onResponse(response: Response<String>) {
            // Any 5xx code, such as 503, invalidates the service URL before the response is
            // delivered, while a 404 does not. The response is passed to the callback in both
            // cases.
            if (response.code in 500..599) {
                url.invalidate()
            }

            callback.onResponse(ResponseWrapper(url, response))
        }
    }
}
