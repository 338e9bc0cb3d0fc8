package com.torlatro.sdk.io.network.http

import kotlin.reflect.KType

/**
 * Requests to the SDK support service, decoded into the given type.
 */
interface HttpWrapper {

    fun evictCache()

    suspend fun <T> makeSdkSupportServiceRequest(
        path: String,
        type: KType,
        queryParams: List<Pair<String, String>>,
        allowStaleCacheOnFailure: Boolean,
    ): RequestResult<T>
}
