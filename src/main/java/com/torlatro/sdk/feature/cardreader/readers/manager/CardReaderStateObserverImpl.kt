/*
 * Keeps one card reader's public CardReaderState in step with the reader's own ReaderState and
 * with the transactions manager's state by feeding both into a single reducer. Observer callbacks
 * become Action values passed to action, which runs reduce inside state.update. reduce dispatches
 * by action type, and reader states go to one on-handler per state kind. Handlers build the next
 * CardReaderState and may also send display, connection or transaction commands to the reader. The
 * mutate callback given to the state then either unregisters both observers for a disabled
 * Disconnected state or schedules a reconnect one second later, and always reports the transition
 * to the analytics reporter.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import androidx.annotation.VisibleForTesting
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderConfigurationState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.R
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.CardReaderStateObserver.Action
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand.SetReadyState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand.SetUpdating
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand.SetWaitingAmount
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter
import com.torlatro.sdk.meta.Platform
import java.util.concurrent.TimeUnit

/**
 * Reduces reader and transactions-manager events into a CardReaderState for the reader identified
 * by tag, and registers itself as an observer of both sources during construction.
 */
internal class CardReaderStateObserverImpl(
    tag: String,
    private val info: CardReaderInfo,
    override val reader: Reader,
    private val storage: ReadersStorage,
    private val translations: Translations,
    private val reporter: ReaderUpdateAnalyticsReporter,
    private val eventsLoop: EventsLoop,
    private val transactionsManager: TransactionsManager,
) : CardReaderStateObserver, StateObserver<ReaderState> {

    /**
     * The task name includes the tag, so each reader instance schedules and cancels only its own
     * reconnect task on the shared events loop.
     */
    private val reconnectTask = "reconnect-task-$tag"

    /**
     * The state starts as Disconnected with reason Initial, and ::mutate is handed to
     * MutableState.create so that transitions run the unregister, reconnect and reporting side
     * effects.
     */
    override val state =
        MutableState.create<CardReaderState>(
            CardReaderState.Disconnected(tag, info, reason = ReaderDisconnectionReason.Initial),
            ::mutate
        )

    /**
     * Turns transactions-manager updates into actions, so they pass through the same reduce path
     * as reader state changes.
     */
    private val transactionsManagerObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(state: TransactionsManager.State) {
            action(Action.TransactionsManagerStateChanged(state))
        }
    }

    /**
     * Both property initializers above run before this block, so state and
     * transactionsManagerObserver already exist when a callback arrives. Callbacks are delivered
     * on eventsLoop.
     */
    init {
        reader.state.addObserver(this, eventsLoop)
        transactionsManager.state.addObserver(transactionsManagerObserver, eventsLoop)
    }

    /**
     * Picks a display command by priority: an update in progress wins over a presented card, and
     * the ready/idle screen is the fallback. Only a Connected current state is accepted; any other
     * current state throws AssertionError.
     */
    private fun onConfigured(current: CardReaderState, configured: ReaderState.Configured): CardReaderState {
        when {
            configured.stats.updateStatus is ReaderUpdateStatus.InProgress
            -> {
                reader.command(
                    SetUpdating(
                        translations.translate(LocaleSource.Account, R.string.reader_display_idle_mode),
                        ReaderPrompt.Hello
                    )
                )
            }
            configured.stats.cardPresenceState.isCardPresented
            -> {
                reader.command(
                    SetWaitingAmount(
                        translations.translate(LocaleSource.Account, R.string.reader_display_card_ok),
                        ReaderPrompt.WaitingForAmount
                    )
                )
            }
            else -> {
                reader.command(
                    SetReadyState(
                        shouldShowIdle(current),
                        translations.translate(LocaleSource.Account, R.string.reader_display_idle_mode),
                        ReaderPrompt.Hello
                    )
                )
            }
        }

        // Rebuilds Connected with the reader's fresh info and marks configuration as Configured,
        // keeping the battery, update and transaction fields from the current state.
        return when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                tag = current.tag,
                info = configured.info,
                hasActiveTransaction = current.hasActiveTransaction,
                batteryState = current.batteryState,
                updateState = current.updateState,
                softwareUpdate = current.softwareUpdate,
                inTransaction = current.inTransaction,
                configurationState = ReaderConfigurationState.Configured,
                reader = reader
            )
            else -> throw AssertionError("Should never happen")
        }
    }

    /**
     * A Configuring value that is also a ReaderConfigurator.State.Failed carries an error, and
     * that error's name becomes the Failed configuration state. Otherwise the state is
     * Configuring.
     */
    private fun onConfiguring(current: CardReaderState, configuring: ReaderState.Configuring): CardReaderState {
        val error = (configuring as? ReaderConfigurator.State.Failed)?.error
        val configurationState = when {
            error != null -> ReaderConfigurationState.Failed(error.name)
            else -> ReaderConfigurationState.Configuring
        }
        // From a non-Connected state this is how the reader first becomes Connected, with battery
        // and update state Unknown. inTransaction is not passed in either branch, so it takes the
        // constructor default.
        return when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                tag = current.tag,
                info = configuring.info,
                hasActiveTransaction = current.hasActiveTransaction,
                batteryState = current.batteryState,
                updateState = current.updateState,
                softwareUpdate = current.softwareUpdate,
                configurationState = configurationState,
                reader = reader
            )
            else -> CardReaderState.Connected(
                tag = current.tag,
                info = configuring.info,
                hasActiveTransaction = current.hasActiveTransaction,
                batteryState = ReaderBatteryState.Unknown,
                updateState = ReaderSoftwareUpdateState.Unknown,
                configurationState = configurationState,
                reader = reader
            )
        }
    }

    /**
     * Only tag, info and the active-transaction flag survive. disabled is not set here, so it
     * takes the constructor default, which decides whether mutate schedules a reconnect.
     */
    private fun onDisconnected(current: CardReaderState, reason: ReaderDisconnectionReason): CardReaderState =
        CardReaderState.Disconnected(
            tag = current.tag,
            info = current.info,
            hasActiveTransaction = current.hasActiveTransaction,
            reason = reason
        )

    /**
     * Even a Completed transaction state sets inTransaction to true; the handler throws
     * AssertionError unless the current state is Connected.
     */
    private fun onInTransaction(
        current: CardReaderState,
        transaction: ReaderState.InTransaction
    ): CardReaderState {
        // A completed transaction makes the reader stop its transaction before the new state is
        // returned.
        if (transaction is TransactionReaderStates.Completed) {
            reader.command(ManagerReaderCommand.StopTransaction)
        }
        return when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                tag = current.tag,
                info = transaction.info,
                hasActiveTransaction = current.hasActiveTransaction,
                batteryState = transaction.stats.batteryState,
                updateState = current.updateState,
                softwareUpdate = current.softwareUpdate,
                inTransaction = true,
                configurationState = ReaderConfigurationState.Configured,
                reader = reader
            )
            else -> throw AssertionError("Should never happen")
        }
    }

    /**
     * Disconnects the reader and returns a disabled Disconnected state. mutate then removes both
     * observers, and the first branch of reduce ignores every later action.
     */
    private fun onInvalid(
        current: CardReaderState,
        invalid: ReaderState.Invalid
    ): CardReaderState {
        reader.command(ManagerReaderCommand.Disconnect)

        return CardReaderState.Disconnected(
            tag = current.tag,
            info = current.info,
            hasActiveTransaction = current.hasActiveTransaction,
            disabled = true,
            reason = ReaderDisconnectionReason.UnexpectedReaderState
        )
    }

    /**
     * Saves the reported info in storage under the tag before deciding the new state.
     */
    private fun onNotConfigured(current: CardReaderState, configured: ReaderState.NotConfigured): CardReaderState {
        storage.replace(current.tag, configured.info)
        val currentConfigurationState =
            (current as? CardReaderState.Connected)?.configurationState
        // Only a previous Failed configuration is rebuilt with the new info so that the failure
        // stays visible. Any other current state is returned unchanged, storage update aside.
        return when (currentConfigurationState) {
            is ReaderConfigurationState.Failed -> CardReaderState.Connected(
                tag = current.tag,
                info = configured.info,
                hasActiveTransaction = current.hasActiveTransaction,
                batteryState = (current as? CardReaderState.Connected)?.batteryState
                    ?: ReaderBatteryState.Unknown,
                updateState = (current as? CardReaderState.Connected)?.updateState
                    ?: ReaderSoftwareUpdateState.Unknown,
                configurationState = currentConfigurationState,
                reader = reader
            )
            else -> current
        }
    }

    /**
     * A Ready report always sets update state to UpToDate and configuration to Configured;
     * softwareUpdate and inTransaction are not passed, so they take the constructor defaults.
     */
    private fun onReady(
        current: CardReaderState,
        ready: ReaderState.Ready
    ): CardReaderState {

        // If a card is already present, the display jumps straight to the waiting-for-amount
        // prompt.
        if (ready.stats.cardPresenceState.isCardPresented) {
            reader.command(
                SetWaitingAmount(
                    translations.translate(LocaleSource.Account, R.string.reader_display_card_ok),
                    ReaderPrompt.WaitingForAmount
                )
            )
        }
        return CardReaderState.Connected(
            tag = current.tag,
            info = ready.info,
            hasActiveTransaction = current.hasActiveTransaction,
            batteryState = ready.stats.batteryState,
            updateState = ReaderSoftwareUpdateState.UpToDate,
            configurationState = ReaderConfigurationState.Configured,
            reader = reader
        )
    }

    /**
     * Battery, update and configuration details are not carried into Sleeping; only tag, info and
     * the active-transaction flag are kept.
     */
    private fun onSleeping(current: CardReaderState): CardReaderState =
        CardReaderState.Sleeping(current.tag, current.info, current.hasActiveTransaction)

    /**
     * Asks the reader for its info and keeps the current state until a more specific reader state
     * arrives.
     */
    private fun onUnknown(current: CardReaderState): CardReaderState {
        reader.command(ManagerReaderCommand.GetInfo)
        return current
    }

    /**
     * Records the update error with a timeSinceBoot timestamp and copies softwareUpdate from the
     * failed state's configuration.
     */
    private fun onUpdateFailed(current: CardReaderState, failed: UpdateReaderStates.Failed): CardReaderState =
        CardReaderState.Connected(
            tag = current.tag,
            info = failed.info,
            hasActiveTransaction = current.hasActiveTransaction,
            batteryState = failed.stats.batteryState,
            updateState = ReaderSoftwareUpdateState.Failed(failed.error, Platform.clock.timeSinceBoot),
            softwareUpdate = failed.configuration.softwareUpdate,
            configurationState = ReaderConfigurationState.Configured,
            reader = reader
        )

    /**
     * Stamps the start of the post-update reboot with timeSinceBoot so its duration can be
     * measured later.
     */
    private fun onUpdateReboot(current: CardReaderState, rebooting: UpdateReaderStates.Rebooting): CardReaderState =
        CardReaderState.Connected(
            tag = current.tag,
            info = rebooting.info,
            hasActiveTransaction = current.hasActiveTransaction,
            batteryState = rebooting.stats.batteryState,
            updateState = ReaderSoftwareUpdateState.Rebooting(Platform.clock.timeSinceBoot),
            softwareUpdate = rebooting.configuration.softwareUpdate,
            configurationState = ReaderConfigurationState.Configured,
            reader = reader
        )


    /**
     * A Started state is expected to carry an InProgress update status; its progress value and the
     * current timeSinceBoot seed the InProgress update state.
     */
    private fun onUpdateStarted(current: CardReaderState, started: UpdateReaderStates.Started): CardReaderState {
        val updateStatus = started.stats.updateStatus
        // Any other status throws AssertionError, which also lets the compiler smart-cast
        // updateStatus in the code below.
        if (updateStatus !is ReaderUpdateStatus.InProgress) throw AssertionError()
        return CardReaderState.Connected(
            tag = current.tag,
            info = started.info,
            hasActiveTransaction = current.hasActiveTransaction,
            batteryState = started.stats.batteryState,
            updateState = ReaderSoftwareUpdateState.InProgress(
                progress = updateStatus.progress,
                startTimeInElapsedRealtime = Platform.clock.timeSinceBoot
            ),
            softwareUpdate = started.configuration.softwareUpdate,
            configurationState = ReaderConfigurationState.Configured,
            reader = reader
        )
    }

    /**
     * Leaving the waiting-for-amount screen when the card is removed mirrors the card check in
     * onReady.
     */
    private fun onWaitingForAmount(
        current: CardReaderState,
        amount: ReaderState.WaitingForAmount
    ): CardReaderState {
        // With no card present, the display goes back to the ready/idle screen, and shouldShowIdle
        // decides whether the idle mode is shown.
        if (!amount.stats.cardPresenceState.isCardPresented) {
            reader.command(
                SetReadyState(
                    shouldShowIdle(current),
                    translations.translate(LocaleSource.Account, R.string.reader_display_idle_mode),
                    ReaderPrompt.Hello
                )
            )
        }
        return CardReaderState.Connected(
            tag = current.tag,
            info = amount.info,
            hasActiveTransaction = current.hasActiveTransaction,
            batteryState = amount.stats.batteryState,
            updateState = ReaderSoftwareUpdateState.UpToDate,
            configurationState = ReaderConfigurationState.Configured,
            reader = reader
        )
    }

    /**
     * Destroy disconnects the reader and disables the state, so mutate unregisters both observers;
     * the reason stays Initial.
     */
    private fun reduce(current: CardReaderState, destroy: Action.Destroy): CardReaderState {
        reader.command(ManagerReaderCommand.Disconnect)
        return CardReaderState.Disconnected(
            tag = current.tag,
            info = current.info,
            hasActiveTransaction = current.hasActiveTransaction,
            disabled = true,
            reason = ReaderDisconnectionReason.Initial
        )
    }

    /**
     * Worked case: with an active transaction on a DatecsV3 reader this gives false. With no
     * active transaction, or with any other model, it gives true.
     */
    private fun shouldShowIdle(current: CardReaderState): Boolean {
        return current.hasActiveTransaction.not() || current.info.model != ReaderModel.DatecsV3
    }

    /**
     * Every input, whether from the reader, the transactions manager or an external caller, enters
     * through this method.
     */
    override fun action(action: Action) {
        state.update { current -> reduce(current, action) }
    }

    // A disabled reader stops observing; otherwise a reconnect attempt is scheduled.
    @VisibleForTesting
    internal fun mutate(old: CardReaderState, state: CardReaderState) {
        // The DatecsV3 check is not involved here; mutate receives the previous and next state and
        // only acts on Disconnected targets before reporting.
        if (state is CardReaderState.Disconnected) {
            if (state.disabled) {
                reader.state.removeObserver(this)
                transactionsManager.state.removeObserver(transactionsManagerObserver)
            } else {
                // Cancelling the named task before scheduling it again means repeated
                // disconnections restart the one-second delay rather than queueing several
                // reconnects.
                eventsLoop.cancel(reconnectTask)
                eventsLoop.schedule(reconnectTask, 1, TimeUnit.SECONDS) {
                    action(Action.Reconnect)
                }
            }
        }
        // The report runs for every transition, including ones that unregister observers.
        reporter.report(old, state)
    }

    /**
     * Each branch smart-casts the action, so the call resolves to the matching private overload.
     */
    @VisibleForTesting
    internal fun reduce(current: CardReaderState, action: Action): CardReaderState = when {
        // A disabled Disconnected state is terminal: any action returns it as is, and no handler
        // runs or sends commands.
        current is CardReaderState.Disconnected && current.disabled -> current
        action is Action.StateChanged -> reduce(current, action)
        action is Action.Destroy -> reduce(current, action)
        action is Action.Reconnect -> reduce(current, action)
        action is Action.TransactionsManagerStateChanged -> reduce(current, action)
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Reader state updates are wrapped as StateChanged and reduced like any other action.
     */
    override fun onNext(state: ReaderState) {
        action(Action.StateChanged(state))
    }

    /**
     * Reconnect only issues Connect while Disconnected and leaves the state itself unchanged,
     * because the outcome arrives later as a reader state.
     */
    private fun reduce(
        current: CardReaderState,
        reconnect: Action.Reconnect
    ) = when (current) {
        is CardReaderState.Disconnected -> current.also {
            reader.command(ManagerReaderCommand.Connect)
        }
        else -> current
    }

    /**
     * Copies the active-transaction flag into whichever CardReaderState variant is current and
     * leaves every other field as it was.
     */
    private fun reduce(
        current: CardReaderState,
        changed: Action.TransactionsManagerStateChanged
    ): CardReaderState {

        // Worked case: HasTransaction with an empty active collection gives false, and any other
        // manager state also gives false.
        val activeTransactions = changed.state is TransactionsManager.State.HasTransaction &&
            (changed.state as TransactionsManager.State.HasTransaction).active.isNotEmpty()

        return when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                tag = current.tag,
                info = current.info,
                hasActiveTransaction = activeTransactions,
                batteryState = current.batteryState,
                updateState = current.updateState,
                softwareUpdate = current.softwareUpdate,
                inTransaction = current.inTransaction,
                configurationState = current.configurationState,
                reader = reader
            )
            is CardReaderState.Disconnected -> CardReaderState.Disconnected(
                tag = current.tag,
                info = current.info,
                hasActiveTransaction = activeTransactions,
                disabled = current.disabled,
                reason = current.reason
            )
            is CardReaderState.Sleeping -> CardReaderState.Sleeping(current.tag, current.info, activeTransactions)
        }
    }

    /**
     * Maps each reader state to its handler, and the first matching branch wins. Unrecognised
     * reader states leave the current state unchanged.
     */
    private fun reduce(
        current: CardReaderState,
        changed: Action.StateChanged
    ): CardReaderState = when (val state = changed.state) {
        is ReaderState.Initial -> onDisconnected(current, ReaderDisconnectionReason.Initial)
        is ReaderState.Disconnected -> onDisconnected(current, state.reason)
        is ReaderState.Sleeping -> onSleeping(current)
        is ReaderState.Unknown -> onUnknown(current)
        is ReaderState.NotConfigured -> onNotConfigured(current, state)
        is ReaderState.Configuring -> onConfiguring(current, state)
        is ReaderState.Configured -> onConfigured(current, state)
        is ReaderState.Ready -> onReady(current, state)
        is ReaderState.WaitingForAmount -> onWaitingForAmount(current, state)
        is UpdateReaderStates.Started -> onUpdateStarted(current, state)
        is UpdateReaderStates.Failed -> onUpdateFailed(current, state)
        is UpdateReaderStates.Rebooting -> onUpdateReboot(current, state)
        is ReaderState.InTransaction -> onInTransaction(current, state)
        is ReaderState.Invalid -> onInvalid(current, state)
        else -> current
    }
}
