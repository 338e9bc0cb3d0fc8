package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Follows every paired reader: the readers manager registers each reader when it is restored or
 * saved, and forgets it when the reader is removed.
 */
interface ReaderStateManager {
    fun register(tag: String, model: ReaderModel, reader: Reader)

    fun forget(tag: String)
}
