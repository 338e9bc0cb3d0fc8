/*
 * Converts the library's Success or Failure result into kotlin.Result, passing on the success
 * value or the failure's throwable.
 */
package com.torlatro.sdk.extensions

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

fun <T : Any, E : Throwable> Result<out T, out E>.toKotlinResult(): kotlin.Result<T> = when (this) {
    is Success -> kotlin.Result.success(value)
    is Failure -> kotlin.Result.failure(error)
}
