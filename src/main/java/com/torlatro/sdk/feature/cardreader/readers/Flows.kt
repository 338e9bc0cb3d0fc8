package com.torlatro.sdk.feature.cardreader.readers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.transformWhile

// The first false from the other flow is still forwarded, so the source is stopped before completion.
internal fun <T> Flow<T>.takeUntilFalse(flow: Flow<Boolean>): Flow<T> =
    takeWhileTrue(
        flow.transformWhile {
            emit(it)
            // Returning false here ends the gate flow right after that value.
            it
        }
    )

/**
 * Each true restarts collection of this flow and each false cancels it. It completes once the gate
 * completes and the current collection finishes.
 */
internal fun <T> Flow<T>.takeWhileTrue(flow: Flow<Boolean>): Flow<T> = flow.transformLatest { value ->
    emitAll(if (value) this@takeWhileTrue else emptyFlow())
}
