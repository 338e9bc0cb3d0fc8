/*
 * Defines the status and command types of a reader software update: Status values report progress
 * as ReaderUpdateStatus.InProgress, Command values are ReaderCommand messages, and UpdateContext
 * carries the session number, a context string, the finalize command and the network client held
 * by the statuses and by SetInProgress.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

internal interface DatecsSoftwareUpdater {

    sealed class Status : ReaderUpdateStatus {
        class Preparing(
            val responses: List<ByteArray>,
            val context: UpdateContext
        ) : Status(), ReaderUpdateStatus.InProgress {
            override val progress: Double = 0.0

            /**
             * toString gives only the state name, never the byte payloads.
             */
            override fun toString(): String = "Preparing"
        }

        class InProgress(
            val results: List<ByteArray>,
            val commands: List<ParametrisedCommand>,
            val context: UpdateContext,
        ) : Status(), ReaderUpdateStatus.InProgress {
            /**
             * Percent of commands that have a result, for example 3 results of 12 commands gives
             * 25.0, while Preparing always reports 0.0.
             */
            override val progress: Double = results.size * 100.0 / commands.size

            override fun toString(): String = "InProgress ${results.size}/${commands.size}"
        }
    }

    sealed class Command : ReaderCommand {
        class RunCommand(val command: ParametrisedCommand.Builder) : Command()
        class SetInProgress(val commands: List<ParametrisedCommand>, val context: UpdateContext) : Command()
        object Restart : Command()
        class SetFailed(val error: UpdateReaderError) : Command()
        object SetBatch : Command()

        class SetRebooting(val command: ParametrisedCommand.Builder) : Command()

        object Reconnect : Command()
        object RebootTimeout : Command()
    }

    class UpdateContext(val session: Long, val context: String, val finalizeCommand: ParametrisedCommand, val networkClient: NetworkClient)
}
