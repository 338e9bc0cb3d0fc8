package com.torlatro.sdk.headless

/**
 * What a plugin answers to an action: its value, or that it does not run such actions.
 */
sealed class HeadlessResult<T> {

    class Success<T>(val value: T) : HeadlessResult<T>()

    class Unsupported<T> : HeadlessResult<T>()

    companion object {
        /**
         * [value] must be what the action asks for; the type comes from where it is returned.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> success(value: Any?): HeadlessResult<T> = Success(value as T)

        fun <T> unsupported(): HeadlessResult<T> = Unsupported()
    }
}
