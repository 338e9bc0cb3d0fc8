/*
 * Declares the configurator contract: a chunkSize flow, the error codes a configuration can fail
 * with, the Configuring sub-states a reader passes through, the commands that carry those steps,
 * and the context kept across a configuration. The analytics reporter reads chunkSize when a
 * configuration fails or finishes, and it matches on the Started and Failed states.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import kotlinx.coroutines.flow.StateFlow

internal interface ReaderConfigurator : ReaderStateManager {
    /**
     * Holds either a chunk size or null; consumers read its current value, and a null value means
     * no chunk size is reported.
     */
    val chunkSize: StateFlow<Int?>

    /**
     * Failure codes carried by Failed states and by SetFailed; the reporter sends the constant's
     * name as the error text.
     */
    enum class Error {
        EmptySoftwareUpdateCommand,
        EmptyResetDeviceCommand,
        EmptyResponse,
        BackendError,
        EmptyContext,
        EmptyPayload,
        UnsupportedConversation,
        NetworkError,
        AuthRequired,
        InvalidConfiguration
    }

    /**
     * Each state is also a ReaderState.Configuring, so it travels on the reader's state stream;
     * only Started and Failed change the analytics state, and the rest leave it as it is.
     */
    interface State : ReaderState.Configuring {

        interface Started : State {
            val configurationContext: ConfigurationContext
        }

        interface BatchResult : State {
            val configurationContext: ConfigurationContext
            val results: List<ByteArray>
            val context: String
        }

        interface CommunicationFinished : State {
            val namedCommands: Map<String, NamedCommand>
            val softwareUpdate: ReaderSoftwareUpdate
            val pinByPassSupport: PinByPassSupported
            val storeAndForwardSupport: StoreAndForwardSupported
        }

        /**
         * Holds both the earlier results and the commands to send, together with a context string.
         */
        interface Batch : State {
            val configurationContext: ConfigurationContext
            val results: List<ByteArray>
            val commands: List<ParametrisedCommand>
            val context: String
        }

        interface Failed : State {
            val error: Error
        }
    }

    /**
     * Commands sent to the reader; toString gives a short label and leaves out the payload.
     */
    sealed class Command : ReaderCommand {
        class Start(val message: String, val context: ConfigurationContext) : ReaderConfigurator.Command() {
            override fun toString() = "Configuration.Start"
        }

        class Batch(val commands: List<ParametrisedCommand>, val context: String) : ReaderConfigurator.Command() {
            override fun toString() = "Configuration.Batch"
        }

        class BatchResult(val results: List<ByteArray>, val context: String) : ReaderConfigurator.Command() {
            override fun toString() = "Configuration.BatchResult"
        }

        class BatchCommand(val command: ParametrisedCommand.Builder) : ReaderConfigurator.Command() {
            override fun toString() = "Configuration.BatchCommand"
        }

        class FinishCommunication(
            val namedCommands: Map<String, NamedCommand>, val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported, val storeAndForwardSupport: StoreAndForwardSupported
        ) : ReaderConfigurator.Command() {
            override fun toString() = "Configuration.Finish"
        }

        class SetDone(val configuration: ReaderConfiguration) : ReaderConfigurator.Command() {
            override fun toString() = "Configuration.Done"
        }

        class SetFailed(val error: Error, val message: String) : ReaderConfigurator.Command() {
            override fun toString() = "Configuration.Failed[$error]"
        }

        /**
         * Unlike the others, this is an object that implements ReaderCommand directly rather than
         * extending Command, so a when over Command does not cover it.
         */
        object SetNotConfigured : ReaderCommand {
            override fun toString() = "Configuration.NotConfigured"
        }
    }

    /**
     * Session number and network client, held by the Start command and by the Started, Batch and
     * BatchResult states.
     */
    class ConfigurationContext(
        val session: Long,
        val networkClient: NetworkClient
    )
}
