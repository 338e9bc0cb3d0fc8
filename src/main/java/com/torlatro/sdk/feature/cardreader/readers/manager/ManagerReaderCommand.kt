package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

/**
 * Commands the readers manager sends to each reader: connection, info and the idle screens with
 * their translated text (readers with their own screens show [readerPrompt] instead).
 */
sealed class ManagerReaderCommand : ReaderCommand {
    object Connect : ManagerReaderCommand() {
        override fun toString() = "Connect"
    }

    object Disconnect : ManagerReaderCommand() {
        override fun toString() = "Disconnect"
    }

    object GetInfo : ManagerReaderCommand() {
        override fun toString() = "GetInfo"
    }

    object StopTransaction : ManagerReaderCommand() {
        override fun toString() = "StopTransaction"
    }

    class SetReadyState(val showIdle: Boolean, val message: String, val readerPrompt: ReaderPrompt) : ManagerReaderCommand() {
        override fun toString() = "SetReadyState"
    }

    class SetWaitingAmount(val message: String, val readerPrompt: ReaderPrompt) : ManagerReaderCommand() {
        override fun toString() = "SetWaitingAmount"
    }

    class SetUpdating(val message: String, val readerPrompt: ReaderPrompt) : ManagerReaderCommand() {
        override fun toString() = "SetUpdating"
    }
}
