/*
 * Sends OkHttp requests from coroutines and turns responses into RequestResult values, decoding
 * 2xx bodies with kotlinx.serialization. On failure it can retry once against the cache alone and
 * return a stale entry. It also provides the wrapper factory, a reified request helper and a
 * single setter for all client timeouts.
 */
package com.torlatro.sdk.io.network.http

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository
import java.io.IOException
import java.time.Duration
import kotlin.collections.emptyList
import kotlin.coroutines.resume
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private val logger = Log.get("HttpWrapper")

fun createHttpWrapper(
    httpClientBuilder: OkHttpClient.Builder,
    accountRepository: AccountRepository,
): HttpWrapper = HttpWrapperImpl(
    ioDispatcher = Dispatchers.IO,
    httpClientBuilder = httpClientBuilder,
    accountRepository = accountRepository,
)

/**
 * Captures typeOf<T>() so callers need not pass a KType; by default it sends no query parameters
 * and uses no stale fallback.
 */
suspend inline fun <reified T> HttpWrapper.makeSdkSupportServiceRequest(
    path: String,
    queryParams: List<Pair<String, String>> = emptyList(),
    allowStaleCacheOnFailure: Boolean = false,
): RequestResult<T> = makeSdkSupportServiceRequest(path, typeOf<T>(), queryParams, allowStaleCacheOnFailure)

@Suppress("UNCHECKED_CAST")
private fun <T> Response.toRequestResult(json: Json, type: KType): RequestResult<T> = use {
    // The response is closed by use; any exception, including a failed serializer lookup, becomes
    // CannotDeserialize, and a missing body is decoded as empty text.
    when (code) {
        in 200..299 -> {
            try {
                val deserializer = serializer(type) as KSerializer<T>
                val responseBody = body?.string() ?: ""
                RequestResult.Success(json.decodeFromString(deserializer, responseBody))
            } catch (e: Exception) {
                RequestResult.Failure.CannotDeserialize(e)
            }
        }
        else -> RequestResult.Failure.Not2XX(code)
    }
}

@PublishedApi
internal suspend inline fun <reified T> makeRequest(
    client: OkHttpClient,
    json: Json,
    request: Request,
    allowStaleCacheOnFailure: Boolean,
): RequestResult<T> = makeRequest(client, json, request, typeOf<T>(), allowStaleCacheOnFailure)

@PublishedApi
internal suspend fun <T> makeRequest(
    client: OkHttpClient,
    json: Json,
    request: Request,
    type: KType,
    allowStaleCacheOnFailure: Boolean,
): RequestResult<T> {
    // Bridges OkHttp's async callback to suspension; cancelling the coroutine cancels the call.
    val requestResult: RequestResult<T> = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)

        cont.invokeOnCancellation { call.cancel() }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resume(RequestResult.Failure.IO(e))
            }

            override fun onResponse(call: Call, response: Response) {
                cont.resume(response.toRequestResult(json, type))
            }
        })
    }

    if (!allowStaleCacheOnFailure || requestResult is RequestResult.Success) {
        return requestResult
    }

    logger.w("Request for ${request.url} is failed. Response Trying to fetch stale response")

    // FORCE_CACHE only accepts cached entries, however stale. The retry disables the fallback, so
    // it nests at most one level; without a cached entry OkHttp answers 504, which surfaces as
    // Not2XX.
    val cacheRequest = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
    val staleCacheResponse: RequestResult<T> = makeRequest(
        client = client,
        json = json,
        request = cacheRequest,
        type = type,
        allowStaleCacheOnFailure = false,
    )

    if (staleCacheResponse is RequestResult.Success) {
        logger.d("Stale cache for ${request.url} exists.\nReturning cache $staleCacheResponse")
        return staleCacheResponse
    }

    logger.w("Stale cache request for ${request.url} is failed. Returning original response")
    logger.w("Stale cache response $staleCacheResponse")

    return requestResult
}

/**
 * Applies one limit to connect, read, write and whole-call timeouts; for example, 30 seconds
 * becomes Duration.ofSeconds(30, 0).
 */
internal fun OkHttpClient.Builder.timeout(duration: kotlin.time.Duration) =
    duration.toComponents { seconds, nanoseconds -> Duration.ofSeconds(seconds, nanoseconds.toLong()) }.let {
        connectTimeout(it)
            .readTimeout(it)
            .writeTimeout(it)
            .callTimeout(it)
    }
