/*
 * Declares the states and commands a Datecs reader uses while fetching update descriptors during
 * configuration. The Fetch and Batch states are both configuring states that carry the reader
 * configuration. A Batch command sends a named list of commands, and the Batch state reports them
 * back with their context.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

internal interface DatecsUpdateDescriptorsFetcher : ReaderStateManager {
    sealed interface State : ReaderState.Configuring {
        val configuration: ReaderConfiguration

        interface Fetch : DatecsUpdateDescriptorsFetcher.State

        /**
         * Pairs a context string with the commands sent and their byte-array results.
         */
        interface Batch : DatecsUpdateDescriptorsFetcher.State {
            val context: String
            val results: List<ByteArray>
            val commands: List<ParametrisedCommand>
        }
    }

    sealed class Command : ReaderCommand {
        class Batch(val context: String, val commands: List<ParametrisedCommand>) : DatecsUpdateDescriptorsFetcher.Command()
        class RunCommand(val command: ParametrisedCommand.Builder) : DatecsUpdateDescriptorsFetcher.Command()
        /**
         * Done and Failed end the fetch, either with an update status or with a configurator error
         * and message.
         */
        class Done(val status: ReaderUpdateStatus) : DatecsUpdateDescriptorsFetcher.Command()
        class Failed(val error: ReaderConfigurator.Error, val message: String) : DatecsUpdateDescriptorsFetcher.Command()
    }
}
