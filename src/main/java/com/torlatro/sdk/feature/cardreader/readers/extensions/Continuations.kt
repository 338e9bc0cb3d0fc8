/*
 * A second resume of the same continuation throws IllegalStateException; it is swallowed here, so
 * the repeated resume is dropped instead of thrown.
 */
package com.torlatro.sdk.feature.cardreader.readers.extensions

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal fun <T> Continuation<T>.safeResume(value: T) {
    try {
        this.resume(value)
    } catch (ignored: IllegalStateException) {
    }
}
