/*
 * Represents an HTTP request's outcome as either a decoded value or one of three failures: a
 * non-2xx status, a deserialization error, or an I/O error.
 */
package com.torlatro.sdk.io.network.http

import java.io.IOException

sealed interface RequestResult<T> {
    data class Success<T>(val value: T) : RequestResult<T>

    sealed interface Failure<T> : RequestResult<T> {
        data class Not2XX<T>(val code: Int) : Failure<T>
        data class CannotDeserialize<T>(val exception: Exception) : Failure<T>
        data class IO<T>(val exception: IOException) : Failure<T>
    }
}
