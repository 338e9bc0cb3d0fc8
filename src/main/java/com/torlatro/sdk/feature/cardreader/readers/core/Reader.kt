/*
 * Card reader contract: accepts commands and exposes its current ReaderState.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.State

interface Reader {
    fun command(command: ReaderCommand): Boolean

    val state: State<ReaderState>

    companion object
}
