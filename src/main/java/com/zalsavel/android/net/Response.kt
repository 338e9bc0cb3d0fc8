package com.zalsavel.android.net

/**
 * [body] is read from a 2xx response, [errorBody] from any other. [priorResponse] is the response
 * that an authenticator answered with this response's request.
 */
class Response<T>(
    val code: Int,
    val body: T?,
    val errorBody: String?,
    val headers: Headers,
    val request: Request,
    val priorResponse: Response<String>?
) {
    val isSuccessful: Boolean get() = code in 200..299
}

/** Header names and their values. */
class Headers : LinkedHashMap<String, List<String>>()

enum class HttpMethod(val value: String) {
    GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE"), HEAD("HEAD")
}
