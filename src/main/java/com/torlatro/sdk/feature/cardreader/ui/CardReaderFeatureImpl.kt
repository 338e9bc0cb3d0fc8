/*
 * Runs the feature's lifecycle as a small state machine. Host start and stop calls, posted to the
 * events loop, and update-notification changes, arriving through onNext, become Actions, and
 * reduce turns each one into a new State. mutate starts Bluetooth, the readers manager, the
 * notification observer and location updates when the state enters a WorkingState, and stops them
 * when it leaves one, so moving between Active and KeepActive touches nothing outside. While a
 * notification is active, a Stop is held as KeepActive with stopNext true and applied on Release.
 * The class also holds the managers that the companion's getters and InternalDependencyHolder hand
 * out.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.readers.headless.HeadlessDiscoveryAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.UnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.meta.AppInfo

internal class CardReaderFeatureImpl(
    override val translations: Translations,
    override val bluetooth: Bluetooth,
    override val transactionsManager: TransactionsManager,
    override val barcodeScannerManager: BarcodeScannerManager,
    override val pairingManager: PairingManager,
    override val refundsManager: RefundsManager,
    override val analyticsReporter: InternalAnalyticsReporter,
    override val userConfigRepository: UserConfigRepository,
    override val userModule: UserModule,
    private val readersManager: ReadersManager,
    private val notificationManager: UpdateNotificationManager,
    private val locationInfoController: LocationInfoController,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
    override val offlineReaderValidator: OfflineReaderValidator,
    override val unpairedConnectedReadersRepository: UnpairedConnectedReadersRepository,
    override val headlessDiscoveryAnalytics: HeadlessDiscoveryAnalyticsReporter,
) : CardReaderFeature, StateObserver<UpdateNotificationManager.State>,
    InternalDependencyHolder {

    /**
     * The state starts Inactive, and mutate is given to it as the callback that receives the old
     * and new values.
     */
    private val state: MutableState<State> = MutableState.create(State.Inactive, this::mutate)
    override val paymentsAccessibilityManager: PaymentsAccessibilityManager = readersManager.paymentAccessibilityManager
    override val versionName: String = appInfo.sdkVersion
    override val versionCode: Int = appInfo.sdkVersionCode

    override val readersManagerState: com.torlatro.sdk.commons.state.State<ReadersManager.State> = readersManager.state

    /**
     * Every transition goes through state.update and reduce. start and stop reach it via
     * eventsLoop, and onNext calls it from the observer.
     */
    private fun action(action: Action) {
        state.update { reduce(it, action) }
    }

    /**
     * Only entering or leaving a WorkingState matters here. A change between Active and
     * KeepActive, or between two KeepActive values, starts and stops nothing.
     */
    private fun mutate(old: State, new: State) {
        val was = old is WorkingState
        val now = new is WorkingState

        if (!was && now) {
            this.bluetooth.start()
            this.readersManager.action(ReadersManager.Action.Start)
            this.notificationManager.state.addObserver(this, this.eventsLoop)
            this.locationInfoController.start()
        }

        if (was && !now) {
            this.bluetooth.stop()
            this.readersManager.action(ReadersManager.Action.Stop)
            this.notificationManager.state.removeObserver(this)
            this.locationInfoController.stop()
        }
    }

    /**
     * From Active, Stop ends work at once, and KeepActive pins the feature with no stop pending.
     * Start and Release change nothing.
     */
    private fun reduce(current: State.Active, action: Action): State {
        return when (action) {
            is Action.Stop -> State.Inactive
            is Action.Start -> current
            is Action.KeepActive -> State.KeepActive(false)
            is Action.Release -> current
        }
    }

    /**
     * From Inactive only Start does anything. KeepActive and Release are ignored, so a
     * notification can't start the feature.
     */
    private fun reduce(current: State.Inactive, action: Action): State {
        return when (action) {
            is Action.Stop -> current
            is Action.Start -> State.Active
            is Action.KeepActive, is Action.Release -> current
        }
    }

    /**
     * For example, starting from Active, KeepActive gives KeepActive(false) and a Stop gives
     * KeepActive(true). A Start would reset the flag to false. Release then gives Inactive if a
     * stop is pending, and Active otherwise.
     */
    private fun reduce(current: State.KeepActive, action: Action): State {
        if (action is Action.Stop) {
            if (current.stopNext) {
                // keep current state
            } else {
                return State.KeepActive(true)
            }
        } else if (action is Action.Start) {
            if (current.stopNext) {
                return State.KeepActive(false)
            }
        } else if (action is Action.Release) {
            if (current.stopNext) {
                return State.Inactive
            } else {
                return State.Active
            }
        }
        // A repeated KeepActive, and a Start with no stop pending, leave the current state
        // unchanged.
        return current
    }

    fun start() {
        eventsLoop.post { action(Action.Start) }
    }

    fun stop() {
        eventsLoop.post { action(Action.Stop) }
    }

    /**
     * Notification states other than Active and Inactive are ignored.
     */
    override fun onNext(state: UpdateNotificationManager.State) {
        if (state is UpdateNotificationManager.State.Active) {
            action(Action.KeepActive)
        } else if (state is UpdateNotificationManager.State.Inactive) {
            action(Action.Release)
        }
    }

    /**
     * The when is exhaustive over the sealed State, so a new State subtype needs its own overload
     * here.
     */
    internal fun reduce(
        current: State,
        action: Action
    ): State = when (current) {
        is State.Active -> reduce(current, action)
        is State.Inactive -> reduce(current, action)
        is State.KeepActive -> reduce(current, action)
    }

    /**
     * Active and Inactive are objects, while KeepActive is a class, so each transition into it
     * creates a new instance.
     */
    sealed class State {
        object Active : State(), WorkingState
        object Inactive : State()

        // stopNext: a Stop arrived while kept active; it is applied on Release
        class KeepActive(val stopNext: Boolean) : State(), WorkingState
    }

    /**
     * Marks the states in which the hardware and managers run. mutate tests for this marker rather
     * than for each state.
     */
    interface WorkingState

    sealed class Action {
        object Start : Action()
        object Stop : Action()
        object KeepActive : Action()
        object Release : Action()
    }

    companion object {
        /**
         * This is the same value as CardReaderFeature.Configuration.ID.
         */
        const val ID = "CardReaderPayments"
    }
}
