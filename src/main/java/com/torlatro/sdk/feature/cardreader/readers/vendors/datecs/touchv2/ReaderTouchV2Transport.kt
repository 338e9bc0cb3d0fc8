/*
 * Contract for the Touch V2 transport: callers push Connect, Send or Disconnect commands and
 * follow progress through an observable state. A connected socket travels inside the states that
 * implement TouchV2TransportStateWithConnection, so Ready, Sent, NotSent, Received, Timeout and
 * DroppingConnection all expose it, while Disconnected, Connecting, Disconnecting and Invalid
 * carry none.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal interface ReaderTouchV2Transport {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun command(command: Command)

    /**
     * Sealed, so a when over Command is exhaustive with these three cases and needs no else
     * branch.
     */
    sealed class Command {
        object Connect : Command() {
            override fun toString() = "Connect"
        }

        // The timeout is in seconds and defaults to COMMAND_TIMEOUT_SEC (3); hasResponse defaults
        // to true.
        class Send(
            val command: CroneCommand,
            val hasResponse: Boolean = true,
            val timeout: Long = COMMAND_TIMEOUT_SEC
        ) : Command() {
            /**
             * Unlike the state classes, this toString includes its fields, so logged commands show
             * the Crone command, the response flag and the timeout.
             */
            override fun toString() = "Send ($command, $hasResponse, $timeout)"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }
    }

    sealed class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }

        /**
         * Connecting, [needToDisconnect] is for the case when old socket is alive/not dropped
         */
        class Connecting(val needToDisconnect: Boolean) : State() {
            /**
             * The needToDisconnect flag is left out of the string form, so logs do not tell the
             * two connecting cases apart.
             */
            override fun toString() = "Connecting"
        }

        /**
         * Ready to process commands
         */
        class Ready(override val socket: PinpadSocketV2) : State(), TouchV2TransportStateWithConnection {
            override fun toString() = "Ready"
        }

        /**
         * Socket, crone command state. Timeout in seconds
         */
        class Sent(override val socket: PinpadSocketV2, val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : State(), TouchV2TransportStateWithConnection {
            /**
             * Only the state name is printed; the command and timeout are left out of logs.
             */
            override fun toString() = "Sent"
        }

        /**
         * Socket, crone command state
         */
        class NotSent(override val socket: PinpadSocketV2, val command: CroneCommand) : State(), TouchV2TransportStateWithConnection {
            override fun toString() = "NotSent"
        }

        /**
         * Socket, send command response
         */
        class Received(override val socket: PinpadSocketV2, val command: CroneCommand?, val response: CroneCommand) : State(), TouchV2TransportStateWithConnection {
            override fun toString() = "Received"
        }

        /**
         * Socket, send command
         */
        class Timeout(override val socket: PinpadSocketV2, val command: CroneCommand) : State(), TouchV2TransportStateWithConnection {
            override fun toString() = "Timeout"
        }

        /**
         * Connection is dead and is not working, as connection is lost
         * You need to create a new instance
         */
        object Invalid : State() {
            override fun toString() = "Invalid"
        }

        /**
         * Disconnect called, but the request is not completed
         */
        object Disconnecting : State() {
            override fun toString() = "Disconnecting"
        }

        /**
         * Connection was dropped and now [socket] is dead
         */
        class DroppingConnection(override val socket: PinpadSocketV2) : State(), TouchV2TransportStateWithConnection {
            override fun toString() = "DroppingConnection"
        }

    }
}
