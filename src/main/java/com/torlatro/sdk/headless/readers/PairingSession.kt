/*
 * Streams one pairing attempt's progress as states; cancel stops the attempt.
 */
package com.torlatro.sdk.headless.readers

import kotlinx.coroutines.flow.Flow

interface PairingSession {

    val state: Flow<PairingState>

    fun cancel()
}
