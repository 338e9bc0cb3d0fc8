/*
 * Drives the pairing (bonding) handshake with a card reader as a state machine and stores the
 * agreed key when the handshake succeeds. Every input becomes an Action: caller requests come
 * through action(), and reader state changes come through readerStateObserver. Each Action is run
 * through reduce() against the current internal State, and mutate(), the callback given to
 * stateInternal, runs the side effects when a state is first entered. Those side effects are
 * reader commands, key checks and failures posted back to the loop. A coarser ReaderBonder.State
 * is published for callers, and Done and Failed are terminal.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState.Disconnected
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState.Disconnecting
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState.FallingInSleep
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState.Invalid
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState.Sleeping
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CheckValueConfirmed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CheckValueRejected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CheckValueTimeout
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfirmShared
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.DisplayingCheckValue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.NonceShared
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.NotConfigured
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.PairingFinished
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.PairingStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Unauthorized
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Unknown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.ConfirmCode
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.ConfirmCodeOnReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.Connecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.Done
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.Failed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.FetchingInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.Finalizing
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.Initial
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.SetEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.SharingConfirm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.SharingNonce
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.StartingCodeComparison
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2.State.StartingPairing

/*
 * Declares a lazily created logger tagged DatecsV2Bonder.
 */
val Log.Companion.datecsV2Bonder: Log by lazy { Log.get("DatecsV2Bonder") }

/**
 * readerFactory is called only once, when Start arrives in Initial; initialState lets the machine
 * begin in any State, and defaults to Initial.
 */
internal class ReaderBonderV2(
    private val readersManager: ReadersManager,
    private val encryptionKeysStorage: EncryptionKeysStorage,
    private val readers: EventsLoop,
    private val bluetoothAddress: String,
    private val readerFactory: () -> Reader,
    initialState: State = State.Initial
) : ReaderBonder {
    /**
     * One generator holds the key-exchange material for the whole bonding session. It supplies the
     * public key, confirm value, nonce, check code and secret, and it checks the reader's replies.
     */
    private val secretGenerator: DatecsSecretGenerator = encryptionKeysStorage.secretGenerator()

    /**
     * Each update of this state calls mutate(old, new), so a transition and its side effects
     * always happen together.
     */
    internal val stateInternal: MutableState<State> = MutableState.create(initialState, this::mutate)

    /**
     * Published view for callers, refreshed at the end of every mutate call; several internal
     * states map to the same public state.
     */
    override val state: MutableState<ReaderBonder.State> = MutableState.create(ReaderBonder.State.Initial)

    // Translates reader state changes into bonder actions
    private val readerStateObserver = object : StateObserver<ReaderState> {

        // Every reader state is mapped to an Action, including ones the current state does not
        // expect; such an action makes reduce throw UnexpectedActionForState. For example, a
        // reader that reports NonceShared while the bonder is in ConfirmCode makes reduce throw.
        override fun onNext(state: ReaderState) {
            when (state) {
                is Unauthorized -> actionInternal(Action.Connected)
                is PairingStarted -> actionInternal(Action.PairingStarted(state.key))
                is ConfirmShared -> actionInternal(Action.ConfirmShared(state.confirm))
                is NonceShared -> actionInternal(Action.NonceShared(state.nonce))
                is DisplayingCheckValue -> actionInternal(Action.DisplayingCheckValue(secretGenerator.confirmCode()))
                is CheckValueConfirmed -> actionInternal(Action.CheckValueConfirmed)
                is CheckValueRejected -> actionInternal(Action.CheckValueRejected)
                is CheckValueTimeout -> actionInternal(Action.CheckValueTimeout)
                is PairingFinished -> actionInternal(Action.PairingFinished)
                is Unknown -> actionInternal(Action.ReaderUnknown)
                is NotConfigured -> actionInternal(Action.ReaderInfo(state.info))
                is FallingInSleep, is Sleeping, is Disconnecting, is Disconnected -> actionInternal(Action.ConnectionLost)
                is Invalid -> actionInternal(Action.InvalidHardware)
            }
        }
    }

    /**
     * Each block fires only when the new state differs in type from the old one, so re-entering
     * the same state type does not send a command twice. Failures found here are posted rather
     * than reduced directly, because this runs inside the stateInternal update.
     */
    internal fun mutate(old: State?, state: State) {
        // The observer is attached before Connect is sent, so the reader's Unauthorized report,
        // which advances the machine to StartingPairing, is not missed.
        if (old !is Connecting && state is Connecting) {
            state.reader.state.addObserver(readerStateObserver, readers)
            state.reader.command(ManagerReaderCommand.Connect)
        }

        if (old !is StartingPairing && state is StartingPairing) {
            state.reader.command(DatecsReaderCommand.StartPairing(secretGenerator.publicKey))
        }

        // The reader's public key from PairingStarted is handed to the generator first. Only if
        // the generator accepts it is our confirm value sent; otherwise the bonding fails with
        // InvalidPublicKey.
        if (old !is SharingConfirm && state is SharingConfirm) {
            if (secretGenerator.remotePublicKey(state.key))
                state.reader.command(DatecsReaderCommand.ShareConfirm(secretGenerator.confirmValue()))
            else
                post(Action.Failed(ReaderBonder.Error.InvalidPublicKey))
        }

        // The reader's confirm value is recorded before our nonce is sent; validating the reader's
        // nonce in the next step relies on it.
        if (old !is SharingNonce && state is SharingNonce) {
            secretGenerator.remoteConfirmValue(state.confirm)
            state.reader.command(DatecsReaderCommand.ShareNonce(secretGenerator.nonce))
        }

        // The reader's nonce is checked against the data gathered so far. Only when it passes is
        // the reader told to show its check value, which leads to ConfirmCode.
        if (old !is StartingCodeComparison && state is StartingCodeComparison) {
            if (secretGenerator.validate(state.nonce))
                state.reader.command(DatecsReaderCommand.DisplayCheckValue)
            else
                post(Action.Failed(ReaderBonder.Error.InvalidNonce))
        }

        // Sent after the user and the reader have both accepted the code; the key check value lets
        // the reader verify the secret before it reports PairingFinished.
        if (old !is Finalizing && state is Finalizing) {
            state.reader.command(DatecsReaderCommand.FinalizeBonding(true, secretGenerator.secretKCV()))
        }

        // The secret is stored under tag before the channel encryption is looked up, because the
        // lookup uses that same tag.
        if (old !is SetEncryption && state is SetEncryption) {
            encryptionKeysStorage.add(bluetoothAddress, secretGenerator.secret())
            // A null result ends the bonding with NoEncryption, even though the secret has already
            // been added to storage.
            val encryption: ChannelEncryption? = encryptionKeysStorage.encryption(bluetoothAddress)
            if (encryption != null)
                state.reader.command(DatecsReaderCommand.SetupEncryption(encryption))
            else
                post(Action.Failed(ReaderBonder.Error.NoEncryption))
        }

        if (old !is FetchingInfo && state is FetchingInfo) {
            state.reader.command(ManagerReaderCommand.GetInfo)
        }

        // The tag, info and still-connected reader go to the manager; Done has no reader cleanup
        // of its own beyond removing the observer below.
        if (old !is Done && state is Done) {
            readersManager.action(ReadersManager.Action.Save(state.tag, state.info, state.reader))
        }

        // This runs on any move from a reader-holding state to Done or Failed, so the observer is
        // dropped exactly once. A Stop in Initial reaches Failed without a reader and skips this
        // block.
        if (old is StateWithReader && state !is StateWithReader) {
            old.reader.state.removeObserver(readerStateObserver)

            // Only a failure disconnects the reader; on Done the connection is left open for the
            // manager, which got the reader through Save.
            if (state is Failed)
                old.reader.command(ManagerReaderCommand.Disconnect)
        }

        this.state.update { state.toReaderBonderState() }
    }

    /**
     * Queues the action on eventsLoop, so it is reduced on a later turn instead of inside the
     * update that is running now.
     */
    private fun post(action: Action) = readers.post { actionInternal(action) }

    /**
     * Collapses the internal states into the coarser public ones. For example, StartingPairing,
     * SharingConfirm, SharingNonce and StartingCodeComparison all appear to callers as Connecting,
     * and SetEncryption and FetchingInfo appear as Finalizing.
     */
    private fun State.toReaderBonderState(): ReaderBonder.State {
        return when (this) {
            is Initial -> ReaderBonder.State.Initial
            is Connecting -> ReaderBonder.State.Connecting
            is StartingPairing -> ReaderBonder.State.Connecting
            is SharingConfirm -> ReaderBonder.State.Connecting
            is SharingNonce -> ReaderBonder.State.Connecting
            is StartingCodeComparison -> ReaderBonder.State.Connecting
            is ConfirmCode -> ReaderBonder.State.ConfirmCode(code)
            is ConfirmCodeOnReader -> ReaderBonder.State.ConfirmCodeOnReader(code)
            is Finalizing -> ReaderBonder.State.Finalizing
            is SetEncryption -> ReaderBonder.State.Finalizing
            is FetchingInfo -> ReaderBonder.State.Finalizing
            is Done -> ReaderBonder.State.Done(bluetoothAddress, info)
            is Failed -> ReaderBonder.State.Failed(error)
        }
    }

    /**
     * Caller requests take the same queued path as failures, so they are handled in order with
     * reader events on eventsLoop.
     */
    override fun action(action: ReaderBonder.Action) = post(Action.ReaderBonderAction(action))

    /**
     * Computes the next state and logs the transition; a disallowed action throws from inside this
     * update and propagates to whoever ran the posted task.
     */
    internal fun actionInternal(action: Action) = stateInternal.update { current ->
        reduce(current, action).also {
            Log.datecsV2Bonder.d("State: $current -> $it. Action: $action")
        }
    }

    /**
     * Calls the overload for the concrete state type; each overload lists only the actions that
     * are allowed in that state.
     */
    private fun reduce(current: State, action: Action): State = when (current) {
        is Initial -> reduce(current, action)
        is Connecting -> reduce(current, action)
        is StartingPairing -> reduce(current, action)
        is SharingConfirm -> reduce(current, action)
        is SharingNonce -> reduce(current, action)
        is StartingCodeComparison -> reduce(current, action)
        is ConfirmCode -> reduce(current, action)
        is ConfirmCodeOnReader -> reduce(current, action)
        is Finalizing -> reduce(current, action)
        is SetEncryption -> reduce(current, action)
        is FetchingInfo -> reduce(current, action)
        is Done -> reduce(current, action)
        is Failed -> reduce(current, action)
    }


    /**
     * Only Start or Stop are accepted. Start creates the reader, and entering Connecting attaches
     * the observer and sends Connect.
     */
    private fun reduce(current: Initial, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Start -> Connecting(readerFactory())
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * A Stop here cancels the bonding; leaving Connecting then drops the observer, and Failed
     * disconnects the reader.
     */
    private fun reduce(current: Connecting, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.Connected -> StartingPairing(current.reader)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Action.Failed is accepted from here until StartingCodeComparison, because mutate may post
     * InvalidPublicKey or InvalidNonce while these states are current.
     */
    private fun reduce(current: StartingPairing, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.PairingStarted -> SharingConfirm(action.key, current.reader)
        is Action.Failed -> Failed(action.error)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    private fun reduce(current: SharingConfirm, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ConfirmShared -> SharingNonce(action.confirm, current.reader)
        is Action.Failed -> Failed(action.error)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    private fun reduce(current: SharingNonce, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.NonceShared -> StartingCodeComparison(action.nonce, current.reader)
        is Action.Failed -> Failed(action.error)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    private fun reduce(current: StartingCodeComparison, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.DisplayingCheckValue -> ConfirmCode(action.code, current.reader)
        is Action.Failed -> Failed(action.error)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The user's confirmation moves to ConfirmCodeOnReader with the same code. A
     * CheckValueConfirmed from the reader is accepted only in ConfirmCodeOnReader, so here it
     * falls to else and throws.
     */
    private fun reduce(current: ConfirmCode, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            is ReaderBonder.Action.ConfirmCode -> ConfirmCodeOnReader(current.code, current.reader)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.CheckValueRejected -> Failed(ReaderBonder.Error.CodeRejected)
        is Action.CheckValueTimeout -> Failed(ReaderBonder.Error.ConfirmCodeTimeout)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The reader's confirmation is what moves on to Finalizing; rejection or timeout ends the
     * bonding with an error that matches the cause.
     */
    private fun reduce(current: ConfirmCodeOnReader, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.CheckValueConfirmed -> Finalizing(current.reader)
        is Action.CheckValueRejected -> Failed(ReaderBonder.Error.CodeRejected)
        is Action.CheckValueTimeout -> Failed(ReaderBonder.Error.ConfirmCodeTimeout)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Action.Failed is not listed here, so a posted failure in this state would throw.
     */
    private fun reduce(current: Finalizing, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.PairingFinished -> SetEncryption(current.reader)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The reader reporting Unknown after SetupEncryption is treated as the signal to fetch its
     * info. A NoEncryption failure posted on entry arrives here as Action.Failed.
     */
    private fun reduce(current: SetEncryption, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ReaderUnknown -> FetchingInfo(current.reader)
        is Action.Failed -> Failed(action.error)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * NotConfigured carries the reader's info; this bonder's tag is paired with it so the manager
     * can save the result.
     */
    private fun reduce(current: FetchingInfo, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ReaderInfo -> Done(bluetoothAddress, current.reader, action.info)
        is Action.ConnectionLost -> Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Terminal: every action, including Stop, leaves Done unchanged.
     */
    private fun reduce(current: Done, action: Action) = current

    /**
     * Terminal as well; once failed, this bonder cannot be restarted.
     */
    private fun reduce(current: Failed, action: Action) = current

    /**
     * toString omits the byte arrays and codes, so the transition log shows only state names, plus
     * the tag or error for Done and Failed.
     */
    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        /**
         * Every state from here to FetchingInfo carries the reader, which is how mutate finds the
         * reader whose observer it must remove.
         */
        class Connecting(override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "Connecting"
        }

        class StartingPairing(override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "StartingPairing"
        }

        /**
         * key is the public key the reader sent with PairingStarted.
         */
        class SharingConfirm(val key: ByteArray, override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "SharingConfirm"
        }

        class SharingNonce(val confirm: ByteArray, override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "SharingNonce"
        }

        class StartingCodeComparison(val nonce: ByteArray, override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "StartingCodeComparison"
        }

        /**
         * code comes from the local generator's confirmCode(), computed when the reader reports
         * DisplayingCheckValue, so both sides can display it for comparison.
         */
        class ConfirmCode(val code: Int, override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReader(val code: Int, override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "ConfirmCodeOnReader"
        }

        class Finalizing(override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "Finalizing"
        }

        class SetEncryption(override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "SetEncryption"
        }

        class FetchingInfo(override val reader: Reader) : State(), StateWithReader {

            override fun toString() = "FetchingInfo"
        }

        /**
         * Done holds a reader without implementing StateWithReader, so entering it counts as
         * leaving the reader-holding states.
         */
        class Done(val tag: String, val reader: Reader, val info: CardReaderInfo) : State() {

            override fun toString() = "Done($tag)"
        }

        class Failed(val error: ReaderBonder.Error) : State() {
            override fun toString() = "Failed($error)"
        }
    }

    /**
     * Inputs to reduce: caller requests wrapped in ReaderBonderAction, mapped reader events, and
     * failures that mutate finds itself.
     */
    sealed class Action {
        class ReaderBonderAction(val action: ReaderBonder.Action) : Action() {
            override fun toString() = "ReaderBonderAction[$action]"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        object ConnectionLost : Action() {
            override fun toString() = "ConnectionLost"
        }

        object InvalidHardware : Action() {
            override fun toString() = "InvalidHardware"
        }

        class PairingStarted(val key: ByteArray) : Action() {

            override fun toString() = "PairingStarted"
        }

        class ConfirmShared(val confirm: ByteArray) : Action() {

            override fun toString() = "ConfirmShared"
        }

        class NonceShared(val nonce: ByteArray) : Action() {

            override fun toString() = "NonceShared"
        }

        /**
         * The code carried here is computed locally, not read from the reader's state.
         */
        class DisplayingCheckValue(val code: Int) : Action() {

            override fun toString() = "DisplayingCheckValue"
        }

        object CheckValueConfirmed : Action() {

            override fun toString() = "CheckValueConfirmed"
        }
        object CheckValueRejected : Action() {

            override fun toString() = "CheckValueRejected"
        }

        object CheckValueTimeout : Action() {

            override fun toString() = "CheckValueTimeout"
        }

        object PairingFinished : Action() {

            override fun toString() = "PairingFinished"
        }

        object ReaderUnknown : Action() {

            override fun toString() = "ReaderUnknown"
        }

        /**
         * Logs only the reader name from the info.
         */
        class ReaderInfo(val info: CardReaderInfo) : Action() {

            override fun toString() = "ReaderInfo[${info.name}]"
        }

        class Failed(val error: ReaderBonder.Error) : Action() {

            override fun toString() = "ReaderInfo[$error]"
        }
    }

    /**
     * Marks the states that own a live reader connection and the observer attached to it.
     */
    interface StateWithReader {
        val reader: Reader
    }

    /**
     * Thrown from reduce when an action is not allowed in the current state. It is an
     * AssertionError, so it is not caught by handlers for Exception.
     */
    class UnexpectedActionForState(
        current: ReaderBonderV2.State,
        action: ReaderBonderV2.Action
    ) :
        AssertionError("Action ${action.javaClass} is not supported in state $current")

}
