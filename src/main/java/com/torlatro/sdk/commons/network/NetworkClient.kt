/*
 * Declares an asynchronous HTTP client contract, in which each request reports back through a
 * Callback with either an IOException or a Response. Requests can send a JSON body, string
 * parameters or a file upload. They can go to a path, the base URL or an explicit URL. A Response
 * exposes the status, the bodies and the headers, and can invalidate the service URL that was
 * used.
 */
package com.torlatro.sdk.commons.network

import java.io.File
import java.io.IOException
import okhttp3.Cookie

interface NetworkClient {
    val localClientSessionId: String
    fun request(path: String, json: String, callback: Callback, headers: Map<String, String> = emptyMap())
    /**
     * The defaulted headers parameter comes before the timeouts, so a caller who omits it must
     * pass the timeouts by name.
     */
    fun request(path: String, json: String, callback: Callback, headers: Map<String, String> = emptyMap(), connectionTimeout: Long, readTimeout: Long)
    fun request(path: String, params: Map<String, String>, callback: Callback)
    fun request(path: String, params: Map<String, String>, callback: Callback, connectionTimeout: Long, readTimeout: Long)
    fun requestWithBaseUrl(json: String, headers: Map<String, String> = emptyMap(), callback: Callback)
    fun requestWithNewUrl(url: String, json: String, headers: Map<String, String>, callback: Callback)
    fun upload(path: String, name: String, file: File, contentType: String, fileName: String = file.name, callback: Callback)
    fun getCookiesForRequest(path: String): List<Cookie>

    interface CookieJar {
        
    }

    interface Callback {
        @Throws(IOException::class)
        fun onFailure(e: IOException)
        fun onResponse(response: Response)
    }

    interface Response {
        @get:Throws(IOException::class)
        val code: Int
        fun isSuccessful(): Boolean
        @Throws(IOException::class)
        fun body(): String?
        @Throws(IOException::class)
        fun errorBody(): String?
        fun headers(): Map<String, List<String>>
        fun invalidateUrl()
    }
}
