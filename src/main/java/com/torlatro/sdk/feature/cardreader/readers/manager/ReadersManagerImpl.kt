/*
 * Tracks the card readers of the current user profile as a state machine. Each action is posted to
 * the events loop, where reduce picks the next ReadersManager.State from the current state and the
 * action. mutate, handed to the state at creation, then receives the old and new state and applies
 * the side effects: it attaches or detaches reader observers, registers or forgets tags in every
 * ReaderStateManager, and writes to ReadersStorage. It then passes the new state to the
 * AvailableReadersHolder. User config changes and each reader's own state changes come back in as
 * actions, so every change goes through the same reducer.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.supportedReaders
import com.torlatro.sdk.core.user.userconfig.transactionHash
import com.torlatro.sdk.core.user.userconfig.userInfoHash
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage

/**
 * readersFactory and readerObserversFactory build one Reader and one CardReaderStateObserver per
 * reader tag. The stateManagers list gets every register and forget for those tags.
 */
internal class ReadersManagerImpl(
    private val stateManagers: List<ReaderStateManager>,
    override val transactionsManager: TransactionsManager,
    private val availableReadersHolder: AvailableReadersHolder,
    override val paymentAccessibilityManager: PaymentsAccessibilityManager,
    private val readersStorage: ReadersStorage,
    private val readersFactory: (String, CardReaderInfo) -> Reader,
    private val readerObserversFactory: (String, CardReaderInfo, Reader) -> CardReaderStateObserver,
    pairingManagerFactory: (ReadersManager) -> PairingManager,
    userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val eventsLoop: EventsLoop,
    override val offlineReaderValidator: OfflineReaderValidator,
) : ReadersManager {

    /**
     * The state starts as Initial, and mutate is given to it as the callback that runs the side
     * effects of each transition.
     */
    override val state = MutableState.create<ReadersManager.State>(ReadersManager.State.Initial, ::mutate)
    override val pairingManager = pairingManagerFactory(this)

    /**
     * Shared by all reader observers. It is added to each observer's state when its tag first
     * appears in HasReaders and removed when that reader is dropped or stopped, so only live
     * readers feed ReaderStateChanged actions.
     */
    private val readerConnectionObserver = object : StateObserver<CardReaderState> {
        override fun onNext(state: CardReaderState) = action(ReadersManager.Action.ReaderStateChanged(state))
    }

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(config: UserConfig?) = action(ReadersManager.Action.ProfileStateChanged(config))
    }

    init {
        // Config updates arrive on the events loop and become ProfileStateChanged actions, so they
        // are ordered with all other actions.
        userConfig.addObserver(userConfigObserver, eventsLoop)
    }

    /**
     * Two configs count as the same profile only when both userInfoHash and transactionHash match.
     * Loading uses this to restart a reload and to drop a RestoreReaders result that was queried
     * for an older config.
     */
    private fun isHashEquals(newConfig: UserConfig, oldConfig: UserConfig): Boolean {
        return newConfig.userInfoHash() == oldConfig.userInfoHash()
                && newConfig.transactionHash() == oldConfig.transactionHash()
    }

    internal fun mutate(oldState: ReadersManager.State, newState: ReadersManager.State) {
        // Diffs two reader lists by tag. Example: for old tags [A, B] and new tags [B, C], A is
        // disabled in storage, forgotten and destroyed, C is stored and registered, and B is left
        // untouched.
        fun mutateReaders(
            old: List<CardReaderState>,
            new: List<CardReaderState>,
            oldObservers: Map<String, CardReaderStateObserver>,
            newObservers: Map<String, CardReaderStateObserver>
        ) {
            // Every removed tag must have an old observer; a missing one throws AssertionError
            // after storage and the state managers have already been updated for that tag.
            old.asSequence().filterNot { oldState -> new.any { oldState.tag == it.tag } }.forEach { oldState ->
                readersStorage.disable(oldState.tag)
                stateManagers.forEach { it.forget(oldState.tag) }
                oldObservers[oldState.tag]?.let {
                    it.state.removeObserver(readerConnectionObserver)
                    it.action(CardReaderStateObserver.Action.Destroy)
                } ?: throw AssertionError()
            }
            // For an added tag without an observer in newObservers, only storage is updated and
            // nothing is registered.
            new.asSequence().filterNot { state -> old.any { state.tag == it.tag } }.forEach { newState ->
                readersStorage.replace(newState.tag, newState.info)
                newObservers[newState.tag]?.let { observer ->
                    observer.state.addObserver(readerConnectionObserver, eventsLoop)
                    stateManagers.forEach {
                        it.register(
                            newState.tag,
                            newState.info.model,
                            observer.reader
                        )
                    }
                }
            }
        }

        // Unlike mutateReaders, this leaves storage alone, so stopped readers are found again by
        // the next RestoreReaders query. A reader without an observer throws AssertionError before
        // anything is forgotten for it.
        fun stopReaders(readers: List<CardReaderState>, observers: Map<String, CardReaderStateObserver>) {
            readers.asSequence()
                .map { it.tag }
                .map { tag ->
                    val observer = observers[tag] ?: throw AssertionError()
                    tag to observer
                }
                .forEach { (tag, observer) ->
                    stateManagers.forEach { it.forget(tag) }
                    observer.state.removeObserver(readerConnectionObserver)
                    observer.action(CardReaderStateObserver.Action.Destroy)
                }
        }

        when (newState) {
            is ReadersManager.State.Loading -> {
                // The Loading reducer only emits a new Loading when the hashes differ, so an
                // equal-hash Loading-to-Loading step breaks that rule.
                if (oldState is ReadersManager.State.Loading && isHashEquals(newState.user, oldState.user)) {
                    throw AssertionError("Transition should never happen")
                }

                // Readers of the previous profile are stopped before the reload starts, so their
                // tags are no longer registered when the restored readers register again.
                if (oldState is ReadersManager.State.HasReaders) {
                    stopReaders(oldState.readers, oldState.observers)
                }

                // Storage is queried now, but action only posts, so RestoreReaders is reduced
                // after this update finishes. By then the user may have changed, which is why it
                // carries the user to be compared by hash.
                action(ReadersManager.Action.RestoreReaders(readersStorage.query(), newState.user))
            }
            is ReadersManager.State.HasReaders -> {
                // From HasReaders the lists are diffed. From Empty or Loading there were no
                // readers before, so every reader in the new state counts as added.
                if (oldState is ReadersManager.State.HasReaders) {
                    mutateReaders(oldState.readers, newState.readers, oldState.observers, newState.observers)
                } else if (oldState is ReadersManager.State.Empty) {
                    mutateReaders(emptyList(), newState.readers, emptyMap(), newState.observers)
                } else if (oldState is ReadersManager.State.Loading) {
                    mutateReaders(emptyList(), newState.readers, emptyMap(), newState.observers)
                }
            }
            is ReadersManager.State.Empty -> if (oldState is ReadersManager.State.HasReaders) {
                // Going to Empty removes every reader, so each one is also disabled in storage,
                // unlike the stop paths below.
                mutateReaders(oldState.readers, emptyList(), oldState.observers, emptyMap())
            }
            is ReadersManager.State.Initial,
            is ReadersManager.State.NoUserProfile,
            is ReadersManager.State.Paused -> if (oldState is ReadersManager.State.HasReaders) {
                // Leaving HasReaders for Initial, NoUserProfile or Paused only stops readers;
                // storage is kept for a later reload.
                stopReaders(oldState.readers, oldState.observers)
            }
        }

        // The holder sees every new state, after the side effects above have run.
        availableReadersHolder.map(newState)
    }

    /**
     * Routes to the overload for the concrete state. Each overload returns current for an action
     * it ignores, or throws IllegalTransitionException for one it does not accept.
     */
    internal fun reduce(current: ReadersManager.State, action: ReadersManager.Action): ReadersManager.State {
        return when (current) {
            is ReadersManager.State.Initial -> reduce(current, action)
            is ReadersManager.State.Paused -> reduce(current, action)
            is ReadersManager.State.NoUserProfile -> reduce(current, action)
            is ReadersManager.State.Loading -> reduce(current, action)
            is ReadersManager.State.Empty -> reduce(current, action)
            is ReadersManager.State.HasReaders -> reduce(current, action)
        }
    }

    /**
     * A profile that arrives before Start is kept in Paused, so a later Start can go straight to
     * Loading.
     */
    private fun reduce(current: ReadersManager.State.Initial, action: ReadersManager.Action): ReadersManager.State {
        return when (action) {
            is ReadersManager.Action.Start -> ReadersManager.State.NoUserProfile
            is ReadersManager.Action.ProfileStateChanged -> if (action.user != null) {
                ReadersManager.State.Paused(action.user)
            } else {
                current
            }
            else -> current
        }
    }

    /**
     * Waiting for a profile after Start: the first non-null user starts loading, and Stop returns
     * to Initial.
     */
    private fun reduce(current: ReadersManager.State.NoUserProfile, action: ReadersManager.Action): ReadersManager.State {
        return when (action) {
            is ReadersManager.Action.Stop -> ReadersManager.State.Initial
            is ReadersManager.Action.ProfileStateChanged -> if (action.user != null) {
                ReadersManager.State.Loading(action.user)
            } else {
                current
            }
            else -> current
        }
    }

    /**
     * While paused, profile updates only replace the kept user; a null profile returns to Initial.
     */
    private fun reduce(current: ReadersManager.State.Paused, action: ReadersManager.Action): ReadersManager.State {
        return when (action) {
            is ReadersManager.Action.Start -> ReadersManager.State.Loading(current.user)
            is ReadersManager.Action.ProfileStateChanged -> if (action.user != null) {
                ReadersManager.State.Paused(action.user)
            } else {
                ReadersManager.State.Initial
            }
            else -> current
        }
    }

    private fun reduce(current: ReadersManager.State.Loading, action: ReadersManager.Action): ReadersManager.State {
        return when (action) {
            is ReadersManager.Action.ProfileStateChanged -> when {
                action.user == null -> ReadersManager.State.NoUserProfile
                // A profile that differs by hash restarts loading with the new user; an equal-hash
                // update keeps the current load.
                !isHashEquals(action.user, current.user) -> ReadersManager.State.Loading(action.user)
                else -> current
            }
            is ReadersManager.Action.RestoreReaders -> if (isHashEquals(action.user, current.user)) {
                // Only readers whose model is supported by the current user profile are restored
                val readers = action
                    .readers
                    .filter { reader ->
                        val (_, info) = reader
                        // Only readers whose model has an identifier listed in the user's
                        // supported readers are restored.
                        current.user.supportedReaders().any { type -> info.model.hasIdentifier(type) }
                    }
                    .map { CardReaderState.Disconnected(it.first, it.second, reason = ReaderDisconnectionReason.Initial) }

                // Example: three stored readers with none of a supported model yield an empty
                // list, so the state becomes Empty.
                if (readers.isEmpty()) {
                    ReadersManager.State.Empty(current.user)
                } else {
                    // Each restored reader gets a fresh Reader and observer, built from its tag
                    // and stored info.
                    val observers = readers
                        .associate { it.tag to readerObserversFactory(it.tag, it.info, readersFactory(it.tag, it.info)) }

                    ReadersManager.State.HasReaders(current.user, readers, observers)
                }
            } else {
                current
            }
            is ReadersManager.Action.Stop -> ReadersManager.State.Paused(current.user)
            // A late state for a reader stopped on the way here is dropped.
            is ReadersManager.Action.ReaderStateChanged -> current
            else -> throw IllegalTransitionException(current, action)
        }
    }

    private fun reduce(current: ReadersManager.State.Empty, action: ReadersManager.Action): ReadersManager.State {
        return when (action) {
            is ReadersManager.Action.Save -> ReadersManager.State.HasReaders(
                current.user,
                listOf(action.info.toState(action.tag)),
                mapOf(action.tag to readerObserversFactory(action.tag, action.info, action.reader))
            )
            is ReadersManager.Action.Stop -> ReadersManager.State.Paused(current.user)
            is ReadersManager.Action.ProfileStateChanged -> if (action.user != null) {
                // A different user reloads from storage, as in HasReaders.
                if (action.user.userUUID == current.user.userUUID) {
                    // The same user UUID keeps Empty with the updated config, even if its hashes
                    // changed.
                    ReadersManager.State.Empty(action.user)
                } else {
                    ReadersManager.State.Loading(action.user)
                }
            } else {
                ReadersManager.State.NoUserProfile
            }
            is ReadersManager.Action.ReaderStateChanged,
            is ReadersManager.Action.Start -> current
            else -> throw IllegalTransitionException(current, action)
        }
    }

    private fun reduce(current: ReadersManager.State.HasReaders, action: ReadersManager.Action): ReadersManager.State {
        return when (action) {
            is ReadersManager.Action.Stop -> ReadersManager.State.Paused(current.user)
            is ReadersManager.Action.ProfileStateChanged -> if (action.user != null) {
                if (action.user.userUUID == current.user.userUUID) {
                    // The same user UUID keeps the readers and observers, so mutate sees no added
                    // or removed tags and changes nothing.
                    ReadersManager.State.HasReaders(action.user, current.readers, current.observers)
                } else {
                    ReadersManager.State.Loading(action.user)
                }
            } else {
                ReadersManager.State.NoUserProfile
            }
            is ReadersManager.Action.Save ->
                if (!current.observers.containsKey(action.tag)) {
                    // A Save for a tag that is not yet observed appends a Disconnected state and
                    // builds the observer around the supplied reader. A second Save for the same
                    // tag is ignored.
                    val reader = action.info.toState(action.tag)
                    val observer = readerObserversFactory(reader.tag, reader.info, action.reader)

                    ReadersManager.State.HasReaders(current.user, current.readers + reader, current.observers + (action.tag to observer))
                } else {
                    current
                }
            is ReadersManager.Action.ReaderStateChanged -> {
                // A late state for a reader that no longer has an observer leaves the readers as they are.
                val newReaders = if (current.observers.containsKey(action.state.tag)) {
                    // updateStates moves the updated reader to the end of the list.
                    updateStates(current.readers, action.state)
                } else {
                    current.readers
                }

                // A disabled, non-integrated reader is dropped together with its observer
                val (newObservers, readers) = if (action.state is CardReaderState.Disconnected && action.state.disabled && !action.state.info.capabilities.isIntegratedReader) {
                    // Example: with readers [A, B], a disabled, non-integrated Disconnected state
                    // for A leaves only B. mutate then disables A in storage and destroys its
                    // observer.
                    current.observers.filterNot { it.key == action.state.tag } to current.readers.filterNot { it.tag == action.state.tag }
                } else {
                    current.observers to newReaders
                }

                // Emptiness is judged on the observers, so dropping the last observed reader turns
                // into Empty.
                if (newObservers.isEmpty()) {
                    ReadersManager.State.Empty(current.user)
                } else {
                    ReadersManager.State.HasReaders(current.user, readers, newObservers)
                }
            }
            is ReadersManager.Action.Start -> current
            is ReadersManager.Action.Forget ->
                if (current.readers.find { it.tag == action.tag }?.info?.capabilities?.isIntegratedReader == false) {
                    // Forget acts only on a known reader whose info says it is not integrated. An
                    // unknown tag gives null, and null == false is false, so current is kept.
                    val newObservers = current.observers.filterNot { it.key == action.tag }
                    val readers = current.readers.filterNot { it.tag == action.tag }

                    if (newObservers.isEmpty()) {
                        ReadersManager.State.Empty(current.user)
                    } else {
                        ReadersManager.State.HasReaders(current.user, readers, newObservers)
                    }
                } else {
                    current
                }
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Saved readers start as Disconnected with the Initial reason, the same as restored ones.
     */
    private fun CardReaderInfo.toState(tag: String) = CardReaderState.Disconnected(tag, this, reason = ReaderDisconnectionReason.Initial)

    // Replaces the state with the same tag; disabled, non-integrated readers are left out
    private fun updateStates(readers: List<CardReaderState>, state: CardReaderState) = readers
        .asSequence()
        .filterNot { it.tag == state.tag }
        .let { readers ->
            if (state !is CardReaderState.Disconnected || !state.disabled || state.info.capabilities.isIntegratedReader) {
                // Example: for [A, B, C] and a new state for A, the result is [B, C, A].
                readers + state
            } else {
                readers
            }
        }
        .toList()

    /**
     * Both reduce and the update run on the events loop, so actions are applied one at a time in
     * posting order. This also holds for actions posted from inside mutate.
     */
    override fun action(action: ReadersManager.Action) = eventsLoop.post {
        state.update { current ->
            reduce(current, action).also {
                // Logs the old state, the new state and the action for every update, including
                // updates that leave the state unchanged.
                Log.readersManager.d("State: $current -> $it Action: $action")
            }
        }
    }
}
