/*
 * Defines the contract for a transport that drives a V1 reader with commands and reports its
 * progress as an observable state. Callers push Command values through command() and read the
 * outcome from state rather than from a return value. States cover the connection stages and the
 * per-command results: Sent, NotSent, Received and Timeout. Every state holding a connection
 * implements TransportStateWithConnection, so code can reach the reader and writer without
 * matching on each subtype.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1

/**
 * Maintains connection with reader and sends commands to it
 */
internal interface ReaderV1Transport {
    /**
     * Requests to the transport. Their results are never returned directly and appear only as
     * changes on state.
     */
    sealed class Command {
        class Connect(val name: String, val peripheral: Peripheral) : Command() {
            override fun toString() = "Connect"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }

        /**
         * @param command command to send
         * @param hasResponse true if command should wait for response, false if response shouldn't be expected
         */
        class Send(val command: CroneCommand, val hasResponse: Boolean = true) : Command() {
            override fun toString() = "Send"
        }
    }

    sealed class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }

        object Disconnecting : State() {
            override fun toString() = "Disconnecting"
        }

        /**
         * Carries the target name and peripheral while the link is being set up. Its reader and
         * writer do not exist yet, so it is not a TransportStateWithConnection.
         */
        class Connecting(val name: String, val peripheral: Peripheral) : State() {
            override fun toString() = "Connecting"
        }

        class Ready(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Ready"
        }

        /**
         * waitForResponse records whether this command expects a reply, which decides whether
         * Received or Timeout may follow.
         */
        class Sent(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand,
            val waitForResponse: Boolean
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Sent ($command)"
        }

        class NotSent(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand
        ) : State(), TransportStateWithConnection {
            override fun toString() = "NotSent"
        }

        /**
         * command is nullable, so a response can be recorded without a known originating command.
         */
        class Received(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand?,
            val response: CroneCommand
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Received ($command, $response)"
        }

        class Timeout(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Timeout"
        }

        /**
         * Carries no connection, unlike the command-result states.
         */
        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }

    fun command(command: Command)

    /**
     * The fully qualified name separates the observable-state holder from the nested State class
     * above.
     */
    val state: com.torlatro.sdk.commons.state.State<State>
}
