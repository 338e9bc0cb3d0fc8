/*
 * Pairs one card reader, addressed by a Bluetooth address, through a state machine run on the
 * readers events loop. Public calls and reader state changes both become Action values, which
 * reduce turns into the next internal State. mutate then runs the side effect for the state just
 * entered, usually a reader command, and republishes a coarser ReaderBonder.State. One secret
 * generator carries the key exchange across steps, so states run in a fixed order: connect, start
 * pairing, share confirm, share nonce, compare code, finalize, set encryption, fetch info. Done
 * saves the reader with the readers manager, and a Failed reached while holding a reader
 * disconnects it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager

import java.util.Locale

/**
 * Bonder for one Bluetooth address. readerFactory is invoked once, on Start, to create the reader
 * that every later state carries. readers is the loop that queued actions and reader observer
 * callbacks are handed to.
 */
internal class ReaderBonderV3(
    private val readersManager: ReadersManager,
    private val encryptionKeysStorage: EncryptionKeysStorage,
    private val readers: EventsLoop,
    private val bluetoothAddress: String,
    private val readerFactory: () -> Reader,
    private val readerTransportRepository: ReaderTransportRepository,
    private val usbFeatureManager: UsbFeatureManager,
    initialState: State = State.Initial
) : ReaderBonder {

    /**
     * Class representing error that can be generated for given state and action
     */
    internal class UnexpectedActionForState(state: State, action: Action) :
        AssertionError("Action ${action::class.java} is not supported in state $state")

    /**
     * Marks the states that own a live reader. mutate uses it to detach the observer when the
     * machine leaves them.
     */
    interface StateWithReader {
        val reader: Reader
    }

    /**
     * Internal states. Most carry the reader plus the last value received from it, so the entry
     * side effect in mutate can act on that value without extra fields on the bonder.
     */
    sealed class State {
        override fun toString(): String = javaClass.simpleName

        /**
         * Starting point before Start or Stop. It holds no reader, so stopping here disconnects
         * nothing.
         */
        object Initial : State()

        class Connecting internal constructor(override val reader: Reader) : State(),
            StateWithReader

        class StartingPairing internal constructor(override val reader: Reader) : State(),
            StateWithReader

        /**
         * key is the reader's public key, taken from Action.PairingStarted.
         */
        class SharingConfirm(val key: ByteArray, override val reader: Reader) : State(),
            StateWithReader

        /**
         * confirm is the reader's confirm value; on entry it is handed to the secret generator
         * before the local nonce is sent.
         */
        class SharingNonce(val confirm: ByteArray, override val reader: Reader) : State(),
            StateWithReader

        /**
         * nonce is the reader's nonce; on entry it is validated before any code comparison is
         * started.
         */
        class StartingCodeComparison(val nonce: ByteArray, override val reader: Reader) :
            State(), StateWithReader

        /**
         * code comes from the local secret generator, not from the reader, and is shown to the
         * user until they confirm it with ReaderBonder.Action.ConfirmCode.
         */
        class ConfirmCode(val code: Int, override val reader: Reader) : State(),
            StateWithReader

        /**
         * Waits for the reader's own verdict on the same code after the user has accepted it.
         */
        class ConfirmCodeOnReader(val code: Int, override val reader: Reader) : State(),
            StateWithReader

        class Finalizing internal constructor(override val reader: Reader) : State(),
            StateWithReader

        class SetEncryption internal constructor(override val reader: Reader) : State(),
            StateWithReader

        class FetchingInfo internal constructor(override val reader: Reader) : State(),
            StateWithReader

        /**
         * Terminal success. It keeps the reader but does not implement StateWithReader, so
         * entering Done detaches the observer without disconnecting. tag is always
         * bluetoothAddress as built in the FetchingInfo reducer.
         */
        class Done(val tag: String, val reader: Reader, val info: CardReaderInfo) : State() {
            override fun toString(): String = super.toString() + '(' + tag + ')'
        }

        /**
         * Terminal failure. Both terminal reducers return the current state for any action, so
         * nothing leaves Done or Failed.
         */
        class Failed(val error: ReaderBonder.Error) : State() {
            override fun toString(): String = super.toString() + '(' + error + ')'
        }
    }

    /**
     * Inputs to reduce. ReaderBonderAction wraps public calls, Failed is posted by mutate, and
     * every other action is translated from a reader state by readerStateObserver.
     */
    sealed class Action {
        override fun toString(): String = javaClass.simpleName

        class ReaderBonderAction(val action: ReaderBonder.Action) : Action() {
            override fun toString(): String = super.toString() + '[' + action + ']'
        }

        object Connected : Action()
        object ConnectionLost : Action()
        object InvalidHardware : Action()
        class PairingStarted(val key: ByteArray) : Action()
        class ConfirmShared(val confirm: ByteArray) : Action()
        class NonceShared(val nonce: ByteArray) : Action()
        class DisplayingCheckValue(val code: Int) : Action()
        object CheckValueConfirmed : Action()
        object CheckValueRejected : Action()
        object CheckValueTimeout : Action()
        object PairingFinished : Action()
        object ReaderUnknown : Action()
        class ReaderInfo(val info: CardReaderInfo) : Action() {
            override fun toString(): String = super.toString() + '[' + info.name + ']'
        }

        class Failed(val error: ReaderBonder.Error) : Action() {
            override fun toString(): String = super.toString() + '[' + error + ']'
        }
    }

    /**
     * Single key-exchange context for this bonder. Each step feeds it the reader's value
     * (remotePublicKey, remoteConfirmValue, validate) before asking for the next local value, so
     * steps cannot be reordered or repeated with a fresh generator.
     */
    private val secretGenerator = encryptionKeysStorage.secretGenerator()

    /**
     * Holds the internal state, starting at initialState, and calls mutate with the old and new
     * values when it is updated.
     */
    internal val stateInternal: MutableState<State> =
        MutableState.Companion.create(initialState, this::mutate)

    /**
     * Public view of progress. It starts at Initial whatever initialState is and changes only when
     * mutate runs.
     */
    override val state: MutableState<ReaderBonder.State> =
        MutableState.Companion.create(ReaderBonder.State.Initial)

    /**
     * Translates reader states into actions. Reader states not matched below produce no action.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            when (state) {
                is DatecsReader.State.Unauthorized -> actionInternal(Action.Connected)

                is DatecsReader.State.PairingStarted -> actionInternal(Action.PairingStarted(state.key))

                is DatecsReader.State.ConfirmShared -> actionInternal(Action.ConfirmShared(state.confirm))

                is DatecsReader.State.NonceShared -> actionInternal(Action.NonceShared(state.nonce))

                is DatecsReader.State.DisplayingCheckValue -> actionInternal(
                    Action.DisplayingCheckValue(
                        secretGenerator.confirmCode()
                    )
                )

                is DatecsReader.State.CheckValueConfirmed -> actionInternal(Action.CheckValueConfirmed)

                is DatecsReader.State.CheckValueRejected -> actionInternal(Action.CheckValueRejected)

                is DatecsReader.State.CheckValueTimeout -> actionInternal(Action.CheckValueTimeout)

                is DatecsReader.State.PairingFinished -> actionInternal(Action.PairingFinished)

                is DatecsReader.State.Unknown -> actionInternal(Action.ReaderUnknown)

                is DatecsReader.State.NotConfigured -> actionInternal(Action.ReaderInfo(state.info))

                is ReaderState.FallingInSleep, is ReaderState.Sleeping, is ReaderState.Disconnecting, is ReaderState.Disconnected
                -> actionInternal(Action.ConnectionLost)

                is ReaderState.Invalid -> actionInternal(Action.InvalidHardware)
            }
        }
    }

    private fun mutate(old: State, state: State) {
        // Each block fires only when the new state's type differs from the old one's, so an update
        // that keeps the same state type does not resend its command.
        if (old !is State.Connecting && state is State.Connecting) {
            // The observer is attached before Connect is sent, so the reader's first state change
            // after connecting is not missed. It is registered with the same loop that post uses.
            state.reader.state.addObserver(readerStateObserver, readers)
            state.reader.command(ManagerReaderCommand.Connect)
        }

        if (old !is State.StartingPairing && state is State.StartingPairing) {
            state.reader.command(DatecsReaderCommand.StartPairing(secretGenerator.publicKey))
        }

        if (old !is State.SharingConfirm && state is State.SharingConfirm) {
            // remotePublicKey returns false for an unusable reader key. In that case no confirm
            // value is computed and the failure is queued instead.
            if (secretGenerator.remotePublicKey(state.key)) {
                state.reader.command(DatecsReaderCommand.ShareConfirm(secretGenerator.confirmValue()))
            } else {
                // The failure is posted rather than reduced here because mutate runs inside the
                // current state update. It is reduced later on the loop, where the SharingConfirm
                // reducer accepts Action.Failed.
                post(Action.Failed(ReaderBonder.Error.InvalidPublicKey))
            }
        }

        if (old !is State.SharingNonce && state is State.SharingNonce) {
            // The reader's confirm value must be stored before the local nonce is sent, because
            // validate checks the reader's nonce against it in the next state.
            secretGenerator.remoteConfirmValue(state.confirm)
            state.reader.command(DatecsReaderCommand.ShareNonce(secretGenerator.nonce))
        }

        if (old !is State.StartingCodeComparison && state is State.StartingCodeComparison) {
            // If the nonce does not validate, neither the auto-confirm nor the display command is
            // sent, and InvalidNonce is queued for the StartingCodeComparison reducer.
            if (secretGenerator.validate(state.nonce)) {
                // With auto-confirm, the reader is expected to answer CheckValueConfirmed
                // directly, which this state's reducer maps straight to Finalizing, skipping
                // ConfirmCode. Otherwise the reader answers DisplayingCheckValue and the code is
                // shown to the user.
                if (canSkipConfirmOnReader(state.reader)) {
                    Log.datecsV3Bonder.d("Reader will skip confirmation step on reader")
                    state.reader.command(DatecsReaderCommand.AutoConfirmCode)
                } else {
                    state.reader.command(DatecsReaderCommand.DisplayCheckValue)
                }
            } else {
                post(Action.Failed(ReaderBonder.Error.InvalidNonce))
            }
        }

        if (old !is State.Finalizing && state is State.Finalizing) {
            // Sends the key check value of the shared secret with a true flag to close the pairing
            // on the reader.
            state.reader.command(DatecsReaderCommand.FinalizeBonding(true, secretGenerator.secretKCV()))
        }

        if (old !is State.SetEncryption && state is State.SetEncryption) {
            // The derived secret is stored under the Bluetooth address first. The encryption
            // object is then read back from storage rather than built here.
            encryptionKeysStorage.add(bluetoothAddress, secretGenerator.secret())

            val encryption = encryptionKeysStorage.encryption(bluetoothAddress)

            // A null encryption after storing queues NoEncryption, which the SetEncryption reducer
            // turns into Failed.
            if (encryption != null) {
                state.reader.command(DatecsReaderCommand.SetupEncryption(encryption))
            } else {
                post(Action.Failed(ReaderBonder.Error.NoEncryption))
            }
        }

        if (old !is State.FetchingInfo && state is State.FetchingInfo) {
            state.reader.command(ManagerReaderCommand.GetInfo)
        }

        // Hands the reader and its info to the readers manager. The reader is not disconnected on
        // success.
        if (old !is State.Done && state is State.Done) {
            readersManager.action(ReadersManager.Action.Save(state.tag, state.info, state.reader))
        }

        // Runs for every exit from a reader-holding state to Done or Failed. Only Failed also
        // sends Disconnect, e.g. Stop during ConfirmCode detaches the observer and disconnects the
        // reader.
        if (old is StateWithReader && state !is StateWithReader) {
            old.reader.state.removeObserver(readerStateObserver)

            if (state is State.Failed) {
                old.reader.command(ManagerReaderCommand.Disconnect)
            }
        }

        // Published last, after the entry side effects above have been issued.
        this.state.update { state.readerBonderState }
    }

    /**
     * Queues an action on the readers loop so it is reduced after the current update returns
     * instead of re-entering it.
     */
    private fun post(action: Action) {
        readers.post { actionInternal(action) }
    }

    /**
     * Collapses internal states for callers. The five key-exchange states all report Connecting,
     * and Finalizing, SetEncryption and FetchingInfo all report Finalizing.
     */
    private val State.readerBonderState
        get() = when (this) {
            is State.Initial -> ReaderBonder.State.Initial
            is State.Connecting -> ReaderBonder.State.Connecting
            is State.StartingPairing -> ReaderBonder.State.Connecting
            is State.SharingConfirm -> ReaderBonder.State.Connecting
            is State.SharingNonce -> ReaderBonder.State.Connecting
            is State.StartingCodeComparison -> ReaderBonder.State.Connecting
            is State.ConfirmCode -> ReaderBonder.State.ConfirmCode(code)
            is State.ConfirmCodeOnReader -> ReaderBonder.State.ConfirmCodeOnReader(code)
            is State.Finalizing -> ReaderBonder.State.Finalizing
            is State.SetEncryption -> ReaderBonder.State.Finalizing
            is State.FetchingInfo -> ReaderBonder.State.Finalizing
            is State.Done -> ReaderBonder.State.Done(bluetoothAddress, info)
            is State.Failed -> ReaderBonder.State.Failed(error)
        }

    /**
     * Public entry point. Calls are queued on the readers loop rather than reduced on the caller's
     * thread.
     */
    override fun action(action: ReaderBonder.Action) {
        post(Action.ReaderBonderAction(action))
    }

    /**
     * Reduces one action against the current state and logs the transition. The observer calls it
     * directly, while other callers go through post.
     */
    internal fun actionInternal(action: Action) {
        stateInternal.update { state ->
            reduce(state, action).also {
                Log.datecsV3Bonder.d("State: $state -> $it. Action: $action")
            }
        }
    }

    /**
     * Allows auto-confirm only when every check passes in this order: the feature flag is on, the
     * reader has a non-blank serial number, a connection exists for that serial, it uses a known
     * non-Bluetooth transport, the model is not excluded, and the version code is high enough. The
     * first failing check logs its reason and returns false.
     */
    private fun canSkipConfirmOnReader(reader: Reader): Boolean {
        if (!usbFeatureManager.skipConfirmationOnPairing.value) {
            Log.datecsV3Bonder.d("Cannot skip confirm on reader because  because feature is not enabled")
            return false
        }
        // A reader that is not a ReaderWithSerialNumber, or has an empty or whitespace serial, is
        // treated like one with no serial.
        val serialNumber = (reader as? ReaderWithSerialNumber)?.serialNumber?.takeIf { it.isNotBlank() }
        if (serialNumber == null) {
            Log.datecsV3Bonder.d("Cannot skip confirm on reader because  reader does not provide a serial number")
            return false
        }
        // Connections are looked up by serial number, so a serial that has no entry counts as not
        // connected.
        val connection: ReaderConnection? = readerTransportRepository.connections.value[serialNumber]
        if (connection == null) {
            Log.datecsV3Bonder.e("Cannot skip confirm on reader because  reader is not connected")
            return false
        }
        // Only wired transports (not Bluetooth) allow skipping the confirmation
        val connectionType = connection.activeTransportType()
        // A null transport type is refused the same way as Bluetooth.
        if (connectionType == null || connectionType == TransportType.Bluetooth) {
            Log.datecsV3Bonder.d("Cannot skip confirm on reader because  reader connection is not on wired, it is $connectionType")
            return false
        }
        // These four models never auto-confirm, whatever their version.
        if (connection.info.readerModel.let {
                it == ReaderModel.DatecsV1 ||
                        it == ReaderModel.DatecsV2 ||
                        it == ReaderModel.DatecsTouchV1 ||
                        it == ReaderModel.DatecsTerminal2
            }) {
            Log.datecsV3Bonder.d("Cannot skip confirm on reader because  reader is model is not supported which is ${connection.info.readerModel}")
            return false
        }
        // Minimum PA version that supports skipping the confirmation
        if (connection.info.paVersionCode < 0x01010041L) {
            // toString(16) adds no leading zero, so a code of 0x01010040 is logged as 0x1010040.
            val hex: String = connection.info.paVersionCode.toString(16).uppercase(Locale.ROOT)
            Log.datecsV3Bonder.d("Cannot skip confirm on reader because  reader PA version is not supported which is 0x$hex")
            return false
        }
        return true
    }


    /**
     * Dispatches on the concrete state to the overload for it. Each overload lists the actions it
     * accepts and throws UnexpectedActionForState for all others.
     */
    private fun reduce(current: State, action: Action): State =
        when (current) {
            is State.Initial -> reduce(current, action)
            is State.Connecting -> reduce(current, action)
            is State.StartingPairing -> reduce(current, action)
            is State.SharingConfirm -> reduce(current, action)
            is State.SharingNonce -> reduce(current, action)
            is State.StartingCodeComparison -> reduce(current, action)
            is State.ConfirmCode -> reduce(current, action)
            is State.ConfirmCodeOnReader -> reduce(current, action)
            is State.Finalizing -> reduce(current, action)
            is State.SetEncryption -> reduce(current, action)
            is State.FetchingInfo -> reduce(current, action)
            is State.Failed -> reduce(current, action)
            is State.Done -> reduce(current, action)
        }

    /**
     * Start is the only way out of Initial into a pairing run. Stop fails with Cancelled without
     * creating a reader, and any other action throws.
     */
    private fun reduce(current: State.Initial, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Start ->
                        State.Connecting(readerFactory.invoke())
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else ->
                        throw UnexpectedActionForState(current, action)
                }
            else -> throw UnexpectedActionForState(current, action)

        }

    /**
     * Waits for the reader to report Unauthorized, which the observer turns into Connected.
     * Sleeping or disconnecting reader states end the run as TransportError.
     */
    private fun reduce(current: State.Connecting, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }

            is Action.Connected ->
                State.StartingPairing(current.reader)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else ->
                throw UnexpectedActionForState(current, action)
        }

    /**
     * From here on Stop, ConnectionLost and InvalidHardware end the run in every non-terminal
     * state. Action.Failed is accepted only in the states whose entry step can post one or that
     * list it.
     */
    private fun reduce(current: State.StartingPairing, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.PairingStarted ->
                State.SharingConfirm(action.key, current.reader)
            is Action.Failed ->
                State.Failed(action.error)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * A posted InvalidPublicKey arrives here as Action.Failed. Otherwise the reader's confirm
     * value moves the run on to nonce sharing.
     */
    private fun reduce(current: State.SharingConfirm, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.ConfirmShared ->
                State.SharingNonce(action.confirm, current.reader)
            is Action.Failed ->
                State.Failed(action.error)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * The reader's nonce moves the run to code comparison, where it is validated on entry.
     */
    private fun reduce(current: State.SharingNonce, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.NonceShared ->
                State.StartingCodeComparison(action.nonce, current.reader)
            is Action.Failed ->
                State.Failed(action.error)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * Accepts both outcomes of the auto-confirm choice. DisplayingCheckValue leads to ConfirmCode
     * for the user, and CheckValueConfirmed goes straight to Finalizing.
     */
    private fun reduce(current: State.StartingCodeComparison, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.DisplayingCheckValue ->
                State.ConfirmCode(action.code, current.reader)
            is Action.CheckValueConfirmed ->
                State.Finalizing(current.reader)
            is Action.Failed ->
                State.Failed(action.error)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * Only the user's ConfirmCode moves on, carrying the same code to ConfirmCodeOnReader. The
     * reader may still reject or time out here, and a reader CheckValueConfirmed in this state
     * throws.
     */
    private fun reduce(current: State.ConfirmCode, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop -> {
                        State.Failed(ReaderBonder.Error.Cancelled)
                    }
                    is ReaderBonder.Action.ConfirmCode ->
                        State.ConfirmCodeOnReader(current.code, current.reader)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.CheckValueRejected ->
                State.Failed(ReaderBonder.Error.CodeRejected)
            is Action.CheckValueTimeout ->
                State.Failed(ReaderBonder.Error.ConfirmCodeTimeout)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * After the user has accepted, the reader's verdict decides: confirmed finalizes, while
     * rejected or timed out fail with CodeRejected or ConfirmCodeTimeout.
     */
    private fun reduce(current: State.ConfirmCodeOnReader, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop -> {
                        State.Failed(ReaderBonder.Error.Cancelled)
                    }
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.CheckValueConfirmed ->
                State.Finalizing(current.reader)
            is Action.CheckValueRejected ->
                State.Failed(ReaderBonder.Error.CodeRejected)
            is Action.CheckValueTimeout ->
                State.Failed(ReaderBonder.Error.ConfirmCodeTimeout)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * PairingFinished from the reader acknowledges the FinalizeBonding command and triggers
     * storing the secret and setting up encryption.
     */
    private fun reduce(current: State.Finalizing, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.PairingFinished ->
                State.SetEncryption(current.reader)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * The reader reporting Unknown after encryption setup is the signal to fetch its info. A
     * posted NoEncryption arrives as Action.Failed.
     */
    private fun reduce(current: State.SetEncryption, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.ReaderUnknown ->
                State.FetchingInfo(current.reader)
            is Action.Failed ->
                State.Failed(action.error)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * A NotConfigured reader state carries the info, and the run finishes as Done tagged with the
     * Bluetooth address.
     */
    private fun reduce(current: State.FetchingInfo, action: Action) =
        when (action) {
            is Action.ReaderBonderAction ->
                when (action.action) {
                    is ReaderBonder.Action.Stop ->
                        State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnexpectedActionForState(current, action)
                }
            is Action.ReaderInfo ->
                State.Done(bluetoothAddress, current.reader, action.info)
            is Action.ConnectionLost ->
                State.Failed(ReaderBonder.Error.TransportError)
            is Action.InvalidHardware ->
                State.Failed(ReaderBonder.Error.InvalidHardware)
            else -> throw UnexpectedActionForState(current, action)
        }

    /**
     * Terminal: every action, including a second Start, leaves Done unchanged.
     */
    private fun reduce(current: State.Done, @Suppress("UNUSED_PARAMETER") action: Action) = current

    /**
     * Terminal: every action leaves Failed unchanged, so a new pairing needs a new bonder or a
     * non-terminal initialState.
     */
    private fun reduce(current: State.Failed, @Suppress("UNUSED_PARAMETER") action: Action) = current
}
