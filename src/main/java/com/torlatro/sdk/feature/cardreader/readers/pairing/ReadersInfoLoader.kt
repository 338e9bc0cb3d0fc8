/*
 * Declares a small state machine for loading and forgetting paired card readers. Callers send
 * Start, Stop or Forget through action and observe results through state. The module-internal
 * Action.Internal variants mirror loading outcomes and stay out of the public action set.
 * Instances come from the companion create, which passes an events loop, a readers manager and an
 * availability checker to ReadersInfoLoaderImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * Loads information about paired card readers.
 *
 * This class enables a user to see the state of currently paired card readers.
 * One can also forget a paired card reader.
 */
internal interface ReadersInfoLoader {

    /**
     * Possible fatal error that can occur during initialization [State.Failed]
     */
    public enum class Error {
        /**
         * Reported only through State.Failed, which holds exactly one of these values.
         */
        Cancelled,
        NotAuthenticated
    }

    public sealed class State {

        /**
         * Readers info loading has not yet started.
         */
        public object Initial : State() {

            override fun toString(): String = "Initial"
        }

        /**
         * User can't load readers info because bluetooth is disabled on the device.
         */
        public class BluetoothDisabled(
            public val readers: List<CardReaderState> = emptyList()
        ) : State() {

            override fun toString(): String = "BluetoothDisabled"
        }

        /**
         * Readers information is loading.
         */
        public object Loading : State() {

            override fun toString(): String = "Loading"
        }

        /**
         * There are no paired card readers.
         */
        public object Empty : State() {

            override fun toString(): String = "Empty"
        }

        /**
         * There are paired card readers.
         */
        public class Readers(
            public val readers: List<CardReaderState>,
        ) : State() {

            /**
             * The label leaves out the reader list, so a logged state shows only the variant name.
             */
            override fun toString(): String = "Readers"
        }

        /**
         * The paired card reader with the given tag is being forgotten.
         */
        public class Forgetting(
            public val tag: String,
            public val readers: List<CardReaderState>
        ) : State() {

            /**
             * Only the tag reaches the label, so tag "abc" prints as Forgetting[abc]; the reader
             * list carried with it is not printed.
             */
            override fun toString(): String = "Forgetting[$tag]"
        }

        /**
         * Fatal error occurred while loading readers information.
         */
        public class Failed(
            public val error: Error
        ) : State() {

            override fun toString(): String = "Failed[$error]"
        }
    }

    /**
     * Inputs accepted by action. Start and Stop carry no data, and Forget names the reader by the
     * same tag that State.Forgetting reports.
     */
    public sealed class Action {
        public object Start : Action() {

            override fun toString(): String = "Start"
        }

        public object Stop : Action() {

            override fun toString(): String = "Stop"
        }

        /**
         * Request to forget paired card reader.
         */
        public class Forget(public val tag: String) : Action() {

            override fun toString(): String = "Forget[$tag]"
        }

        /**
         * Internal visibility keeps these from callers outside the module. Most share a name with
         * a State variant; NoUserProfile and ReaderConnectionAvailable have no such counterpart.
         */
        internal sealed class Internal : Action() {

            object NoUserProfile : Internal() {

                override fun toString(): String = "NoUserConfig"
            }

            object Loading : Internal() {

                override fun toString(): String = "Loading"
            }

            object Empty : Internal() {

                override fun toString(): String = "Empty"
            }

            class Readers(
                public val readers: List<CardReaderState>,
            ) : Internal() {

                override fun toString(): String = "Readers"
            }

            object BluetoothDisabled : Internal() {

                override fun toString(): String = "BluetoothDisabled"
            }

            object ReaderConnectionAvailable : Internal() {

                override fun toString(): String = "ReaderConnectionAvailable"
            }
        }
    }

    companion object {
        /**
         * The only factory here; it returns ReadersInfoLoaderImpl typed as the interface, so
         * callers depend only on this contract.
         */
        internal fun create(
            eventsLoop: EventsLoop,
            readersManager: ReadersManager,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?
        ): ReadersInfoLoader = ReadersInfoLoaderImpl(eventsLoop, readersManager, readerConnectionAvailabilityChecker)
    }

    /**
     * Uses the commons State wrapper, whose type parameter is the nested sealed State, so the full
     * name is needed to tell the two apart.
     */
    public val state: com.torlatro.sdk.commons.state.State<State>

    public fun action(action: Action)
}
