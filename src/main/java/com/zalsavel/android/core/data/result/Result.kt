package com.zalsavel.android.core.data.result

/**
 * The outcome of an operation: a [Success] holding a value or a [Failure] holding an error.
 */
sealed class Result<out V, out E>

data class Success<out V>(val value: V) : Result<V, Nothing>()

data class Failure<out E>(val error: E) : Result<Nothing, E>()

fun <E : Throwable> E.asFailure(): Failure<E> = Failure(this)

/**
 * The value of a Success; a Failure throws its error.
 */
fun <V, E : Throwable> Result<V, E>.get(): V = when (this) {
    is Success -> value
    is Failure -> throw error
}

/**
 * Turns a Failure into a Success with the value [block] makes from its error.
 */
fun <V, E> Result<V, E>.onErrorResume(block: (E) -> V): Result<V, E> = when (this) {
    is Success -> this
    is Failure -> Success(block(error))
}
