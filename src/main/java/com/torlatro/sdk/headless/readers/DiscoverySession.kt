package com.torlatro.sdk.headless.readers

import kotlinx.coroutines.flow.Flow

/**
 * A running search for readers; it runs until [stop] or until pairing starts.
 */
interface DiscoverySession {
    val discoveredReaders: Flow<Set<DiscoveredReader>>
    val isActive: Boolean
    fun stop()
}
