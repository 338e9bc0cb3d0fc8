/*
 * Shows and edits the tipping settings for the DatecsV2 reader model as a small state machine.
 * Configuration from PaymentConfigurationManager arrives through a StateObserver registered at
 * construction, is turned into a ViewIntent and goes through intent(), which runs reduce() to pick
 * the next State. User choices from the UI take the same intent() path. The mutate() function is
 * handed to MutableState as its callback, and it turns differences between two Available states
 * into manager actions and analytics events. The UI reads the result through the state LiveData.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

val Log.Companion.tippingSettingsViewModel by lazy { Log.get("TippingSettingsViewModel") }

/**
 * The manager is always read through paymentConfigurationManager, and init reads it, so the Lazy
 * is resolved during construction.
 */
internal class TippingSettingsViewModel private constructor(
    private val paymentConfigurationManagerDelegate: Lazy<PaymentConfigurationManager>,
) : ViewModel() {

    // Resolves the manager from the global context on first use
    internal constructor() : this(
        lazy {
            TorlatroGlobalContext.get(
                KeyTag(PaymentConfigurationManager::class.java),
                null
            )
        }
    )

    /**
     * Wraps an instance that already exists, so nothing is looked up in the global context.
     */
    internal constructor(paymentConfigurationManager: PaymentConfigurationManager) : this(
        lazyOf(paymentConfigurationManager)
    )

    private val paymentConfigurationManager: PaymentConfigurationManager
        get() = paymentConfigurationManagerDelegate.value

    /**
     * Configuration events (ConfigUpdated, Loading, NoConfiguration) and user actions share this
     * type, so both kinds of input pass through the same reduce() functions.
     */
    internal sealed class ViewIntent {

        /**
         * isTippingAvailable is used only when leaving Loading, to choose between Available and
         * NotAvailable. It is not kept in any State.
         */
        data class ConfigUpdated(
            val isTippingAvailable: Boolean,
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: GratuityRequestType?,
            val availableStyles: List<GratuityRequestType>,
        ) : ViewIntent()

        object EnableTipping : ViewIntent()
        object EnableRefundTipping : ViewIntent()

        object DisableTipping : ViewIntent()
        object DisableRefundTipping : ViewIntent()

        object Loading : ViewIntent()
        object NoConfiguration : ViewIntent()

        object SelectAmountStyle : ViewIntent()
        object SelectPercentageStyle : ViewIntent()

        object Cancel : ViewIntent()
    }

    /**
     * Loading is the starting state. NoConfiguration and NotAvailable never change, because their
     * reducers return current for every intent. Available is the only state that user intents can
     * change.
     */
    sealed class State {

        object Loading : State()

        object NoConfiguration : State()

        data class Available(
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: GratuityRequestType?,
            val availableStyles: List<GratuityRequestType>,
        ) : State()

        object NotAvailable : State()
    }

    /**
     * Called from mutate() only when isRefundTippingEnabled differs between two Available states.
     * Both refund reports are tagged with DatecsV2.
     */
    private fun reportRefundTippingDisabled() {
        InternalDependencyHolder.getInstance().analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                false,
                ReaderModel.DatecsV2
            )
        )
    }

    private fun reportRefundTippingEnabled() {
        InternalDependencyHolder.getInstance().analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                true,
                ReaderModel.DatecsV2
            )
        )
    }

    /**
     * Sent from mutate() on the move from Loading to Available, with the enabled flag taken from
     * the new state.
     */
    private fun reportViewedTippingSettings(isTippingEnabled: Boolean) {
        InternalDependencyHolder.getInstance().analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                isTippingEnabled,
                ReaderModel.DatecsV2
            )
        )
    }

    /**
     * mutate is given to MutableState together with the initial Loading state, so it receives the
     * old and new state of each update.
     */
    private val _state: MutableState<State> =
        MutableState.create(State.Loading, ::mutate)

    private val observer = object : StateObserver<PaymentConfigurationManager.State> {

        // Every manager state is mapped to an intent rather than written to _state directly, so
        // the current State decides what takes effect.
        override fun onNext(state: PaymentConfigurationManager.State) {
            when (state) {
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    // Takes the first gratuity config whose readerModel is DatecsV2, skipping null
                    // entries through the safe call. If there is no such entry, the intent is
                    // NoConfiguration.
                    val newIntent =
                        state.configuration.gratuityConfigs
                            .firstOrNull { it?.readerModel == ReaderModel.DatecsV2 }
                            ?.let { config ->
                                ViewIntent.ConfigUpdated(
                                    isTippingAvailable = config.isAvailable,
                                    isTippingEnabled = config.isEnabled,
                                    isRefundTippingEnabled = config.isRefundEnabled,
                                    isRefundTippingAvailable = config.isRefundAvailable,
                                    activeStyle = config.settingStyle,
                                    availableStyles = config.availableStyles
                                )
                            }
                            ?: ViewIntent.NoConfiguration
                    intent(newIntent)
                }
                is PaymentConfigurationManager.State.Loading -> intent(ViewIntent.Loading)
                // Offline counts as NoConfiguration, while the waiting and loading states below
                // map to Loading. Once the state is Available, both of these intents leave it
                // unchanged.
                PaymentConfigurationManager.State.NoConfiguration -> intent(ViewIntent.NoConfiguration)
                PaymentConfigurationManager.State.Offline -> intent(ViewIntent.NoConfiguration)
                is PaymentConfigurationManager.State.WaitingForNetwork -> intent(ViewIntent.Loading)
                is PaymentConfigurationManager.State.WaitingForRetry -> intent(ViewIntent.Loading)
                is PaymentConfigurationManager.State.LoadingOffline -> intent(ViewIntent.Loading)
            }
        }
    }

    val state: LiveData<State> = _state.toLiveData()

    /**
     * This block comes after _state and observer, so both are initialised before the observer is
     * registered. A state delivered during registration can therefore go straight through
     * intent().
     */
    init {
        paymentConfigurationManager.state.addObserver(observer)
    }

    override fun onCleared() {
        paymentConfigurationManager.state.removeObserver(observer)
        super.onCleared()
    }

    /**
     * The next state is computed by reduce() inside update, from the state current at that moment.
     * The log line records the old state, the new state and the intent.
     */
    fun intent(intent: ViewIntent) {
        _state.update {
            val newState = reduce(it, intent)
            Log.tippingSettingsViewModel.d("State: $it -> $newState Intent: $intent")
            newState
        }
    }

    /**
     * Actions are sent only when both states are Available, so reaching the first Available state
     * from Loading sends none. For example, Available(isTippingEnabled = false) followed by
     * EnableTipping gives a copy with true, and this sends EnableTipping(DatecsV2). The refund
     * actions carry no reader model.
     */
    internal fun mutate(oldState: State, newState: State) {
        when {
            oldState is State.Available && newState is State.Available -> {
                if (oldState.isTippingEnabled != newState.isTippingEnabled) {
                    paymentConfigurationManager.action(
                        if (newState.isTippingEnabled) {
                            PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsV2)
                        } else {
                            PaymentConfigurationManager.Action.DisableTipping(ReaderModel.DatecsV2)
                        }
                    )
                }
                if (oldState.isRefundTippingEnabled != newState.isRefundTippingEnabled) {
                    paymentConfigurationManager.action(
                        if (newState.isRefundTippingEnabled) {
                            reportRefundTippingEnabled()
                            PaymentConfigurationManager.Action.EnableRefundTipping
                        } else {
                            reportRefundTippingDisabled()
                            PaymentConfigurationManager.Action.DisableRefundTipping
                        }
                    )
                }
                // Styles are compared by hexCode, not by equality. If the new style is null, for
                // example when no matching style exists, no action is sent.
                if (oldState.activeStyle?.hexCode != newState.activeStyle?.hexCode) {
                    newState.activeStyle?.let {
                        paymentConfigurationManager.action(
                            PaymentConfigurationManager.Action.SelectSettingsTippingStyle(
                                ReaderModel.DatecsV2,
                                it
                            )
                        )
                    }
                }
            }
        }
        // Available never leads back to Loading, so this report is sent at most once per view
        // model.
        if (oldState is State.Loading && newState is State.Available) {
            reportViewedTippingSettings(newState.isTippingEnabled)
        }
    }

    /**
     * Each branch smart-casts current and calls the overload for that state type.
     */
    internal fun reduce(current: State, intent: ViewIntent): State {
        return when (current) {
            is State.Loading -> reduce(current, intent)
            is State.NoConfiguration -> reduce(current, intent)
            is State.Available -> reduce(current, intent)
            is State.NotAvailable -> reduce(current, intent)
        }
    }

    /**
     * A ConfigUpdated intent gives Available or NotAvailable, depending on isTippingAvailable.
     * User actions and repeated Loading intents keep the screen in Loading.
     */
    private fun reduce(current: State.Loading, intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.ConfigUpdated -> {
                if (intent.isTippingAvailable) {
                    State.Available(
                        isTippingEnabled = intent.isTippingEnabled,
                        isRefundTippingEnabled = intent.isRefundTippingEnabled,
                        isRefundTippingAvailable = intent.isRefundTippingAvailable,
                        activeStyle = intent.activeStyle,
                        availableStyles = intent.availableStyles
                    )
                } else {
                    State.NotAvailable
                }
            }
            ViewIntent.DisableTipping,
            ViewIntent.EnableTipping,
            ViewIntent.EnableRefundTipping,
            ViewIntent.DisableRefundTipping,
            ViewIntent.Loading,
            ViewIntent.SelectAmountStyle,
            ViewIntent.SelectPercentageStyle,
            ViewIntent.Cancel,
            -> {
                current
            }
            ViewIntent.NoConfiguration -> State.NoConfiguration
        }
    }

    /**
     * A ConfigUpdated intent returns current, so configuration delivered after the first Available
     * state does not change what is shown. Only the toggles and style selection produce a new
     * copy.
     */
    private fun reduce(current: State.Available, intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.ConfigUpdated -> {
                current
            }
            ViewIntent.DisableTipping -> current.copy(isTippingEnabled = false)
            ViewIntent.EnableTipping -> current.copy(isTippingEnabled = true)
            ViewIntent.DisableRefundTipping -> current.copy(isRefundTippingEnabled = false)
            ViewIntent.EnableRefundTipping -> current.copy(isRefundTippingEnabled = true)
            ViewIntent.Loading,
            ViewIntent.Cancel,
            ViewIntent.NoConfiguration,
            -> current
            // Picks the first style that is not Percent. With availableStyles [Percent, X] the
            // result is X, and with only Percent styles it is null.
            ViewIntent.SelectAmountStyle -> current.copy(
                activeStyle = current.availableStyles.firstOrNull { style ->
                    style !is GratuityRequestType.Percent
                }
            )
            // Picks the first Percent style, or null if none is offered. A null style sends no
            // action in mutate().
            ViewIntent.SelectPercentageStyle -> current.copy(
                activeStyle = current.availableStyles.firstOrNull { style ->
                    style is GratuityRequestType.Percent
                }
            )
        }
    }

    /**
     * Every intent is ignored here, including a later ConfigUpdated.
     */
    private fun reduce(current: State.NoConfiguration, intent: ViewIntent): State {
        return current
    }

    private fun reduce(current: State.NotAvailable, intent: ViewIntent): State {
        return current
    }
}
