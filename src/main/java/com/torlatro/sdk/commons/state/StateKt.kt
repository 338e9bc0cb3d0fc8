package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/**
 * Emits the current value and every later one while collected; with a loop, the values are taken
 * on that loop.
 */
fun <T> State<T>.asFlow(loop: EventsLoop? = null): Flow<T> = callbackFlow {
    val observer = StateObserver<T> { trySend(it) }
    if (loop == null) addObserver(observer) else addObserver(observer, loop)
    awaitClose { removeObserver(observer) }
}.buffer(Channel.UNLIMITED)
