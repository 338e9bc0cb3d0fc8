/*
 * Keeps the tipping settings screen state for one card reader model as a state machine that is
 * driven by intents. Sending Start while the state is Loading subscribes to the payment
 * configuration manager. Each configuration the manager publishes becomes a ConfigUpdated or
 * NoConfiguration intent, and user actions arrive as further intents. intent passes each one
 * through reduce, which picks a reducer for the current state and returns the next state. The
 * MutableState callback then gives every old/new pair to mutate, which sends the matching manager
 * actions and analytics events, and the view reads the result from state as LiveData.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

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
import java.util.Currency

private val Log.Companion.V3TippingSettingsViewModel by lazy { Log.get("V3TippingSettingsViewModel") }

/**
 * All constructors feed this one, so the manager is reached only through the Lazy and nothing is
 * resolved until the first read of paymentConfigurationManager.
 */
internal class V3TippingSelectionViewModel private constructor(
    private val paymentConfigurationManagerDelegate: Lazy<PaymentConfigurationManager>,
) : ViewModel() {

    constructor(paymentConfigurationManager: PaymentConfigurationManager) : this(
        paymentConfigurationManagerDelegate = lazyOf(paymentConfigurationManager)
    )

    /**
     * Looks the manager up in the global context on first use rather than at construction, so the
     * view model can be created before that context holds the manager.
     */
    @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    constructor() : this(paymentConfigurationManagerDelegate = lazy {
        TorlatroGlobalContext[KeyTag(PaymentConfigurationManager::class.java)]
    })

    private val paymentConfigurationManager: PaymentConfigurationManager
        get() = paymentConfigurationManagerDelegate.value

    /**
     * Written by the Start intent and not read anywhere in this class.
     */
    private var shouldShowRefundToggle = false

    /**
     * Starts in Loading, and the lambda hands each old/new state pair to mutate, which turns state
     * changes into side effects.
     */
    private val _state: MutableState<State> = MutableState.create(State.Loading) { old, new ->
        mutate(old, new)
    }

    /**
     * Attached to the manager's state only by the Start reducer, so no configuration arrives until
     * Start has been sent while Loading.
     */
    private val paymentConfigurationObserver = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(pcmState: PaymentConfigurationManager.State) {
            when (pcmState) {
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    // Uses the first gratuity config for this reader model, and the safe call
                    // skips null entries. Configs for other reader models are ignored.
                    val gratuity = pcmState.configuration.gratuityConfigs.firstOrNull { gratuitySettings ->
                        gratuitySettings?.readerModel == ReaderModel.DatecsV3
                    }

                    if (gratuity == null) {
                        intent(ViewIntent.NoConfiguration)
                        return@onNext
                    } else {
                        intent(
                            ViewIntent.ConfigUpdated(
                                isAvailable = gratuity.isAvailable,
                                isEnabled = gratuity.isEnabled,
                                selectedStyle = gratuity.settingStyle,
                                customPercentages = gratuity.customPercentages,
                                availableStyles = gratuity.availableStyles,
                                currency = pcmState.configuration.currency,
                                maxPercentage = gratuity.maxPercentage,
                                isRefundAvailable = shouldShowRefundTipping(gratuity.isRefundAvailable),
                                isRefundEnabled = gratuity.isRefundEnabled,
                            )
                        )
                    }
                }
                // Offline is handled the same way as a missing configuration, so in the Loading
                // state both lead to TippingUnavailable.
                PaymentConfigurationManager.State.NoConfiguration,
                PaymentConfigurationManager.State.Offline,
                -> {
                    intent(ViewIntent.NoConfiguration)
                    return@onNext
                }
                else -> {
                    // None of the reducers handles ViewIntent.Loading, so this intent leaves the
                    // current state unchanged.
                    intent(ViewIntent.Loading)
                }
            }
        }
    }

    /**
     * The refund tipping option is currently never offered.
     */
    private fun shouldShowRefundTipping(isRefundAvailable: Boolean): Boolean {
        return false
    }

    /**
     * Loading and TippingUnavailable hold no data. Both data-carrying states implement
     * TippingAvailable, so mutate can test for either one with a single check.
     */
    sealed class State {
        object Loading : State()
        object TippingUnavailable : State()

        /**
         * The enabled and disabled states share these fields so that switching between them copies
         * every value across.
         */
        sealed interface TippingAvailable {
            val availableStyles: List<GratuityRequestType>
            val selectedStyle: GratuityRequestType
            val customPercentages: List<Int>?
            val currency: Currency
            val maxPercentage: Int
            val isRefundAvailable: Boolean
            val isRefundEnabled: Boolean
        }

        data class TippingDisabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int,
            override val isRefundAvailable: Boolean,
            override val isRefundEnabled: Boolean,
        ) : State(), TippingAvailable

        data class TippingEnabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int,
            override val isRefundAvailable: Boolean,
            override val isRefundEnabled: Boolean,
        ) : State(), TippingAvailable

        /**
         * True for TippingDisabled and TippingEnabled. False for Loading and TippingUnavailable.
         */
        val isTippingAvailable: Boolean get() = this is TippingAvailable
    }

    sealed class ViewIntent {
        data class ConfigUpdated(
            val isAvailable: Boolean,
            val isEnabled: Boolean,
            val selectedStyle: GratuityRequestType,
            val customPercentages: List<Int>?,
            val availableStyles: List<GratuityRequestType>,
            val currency: Currency,
            val maxPercentage: Int,
            val isRefundAvailable: Boolean,
            val isRefundEnabled: Boolean,
        ) : ViewIntent()

        /**
         * Only has an effect while the state is Loading, because every other reducer drops it
         * through its else branch.
         */
        data class Start(val shouldShowRefundToggle: Boolean) : ViewIntent()

        object NoConfiguration : ViewIntent()
        object Loading : ViewIntent()
        object EnableTipping : ViewIntent()
        object DisableTipping : ViewIntent()
        object SelectCustomTipAmount : ViewIntent()
        object SelectPredefinedTipping : ViewIntent()
        object EnableRefundTipping : ViewIntent()
        object DisableRefundTipping : ViewIntent()
    }

    /**
     * Availability is checked before isEnabled. For example, isAvailable=false with isEnabled=true
     * still gives TippingUnavailable.
     */
    private fun onConfigUpdate(intent: ViewIntent.ConfigUpdated): State = when {
        !intent.isAvailable -> State.TippingUnavailable
        intent.isEnabled -> {
            State.TippingEnabled(
                availableStyles = intent.availableStyles,
                selectedStyle = intent.selectedStyle,
                customPercentages = intent.customPercentages,
                currency = intent.currency,
                maxPercentage = intent.maxPercentage,
                isRefundAvailable = intent.isRefundAvailable,
                isRefundEnabled = intent.isRefundEnabled,
            )
        }
        else -> {
            State.TippingDisabled(
                availableStyles = intent.availableStyles,
                selectedStyle = intent.selectedStyle,
                customPercentages = intent.customPercentages,
                currency = intent.currency,
                maxPercentage = intent.maxPercentage,
                isRefundAvailable = intent.isRefundAvailable,
                isRefundEnabled = intent.isRefundEnabled,
            )
        }
    }

    /**
     * The state stays Loading until the observer delivers a ConfigUpdated or NoConfiguration
     * intent. User intents sent earlier are dropped.
     */
    private fun reduce(current: State.Loading, intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
            is ViewIntent.Start -> {
                this.shouldShowRefundToggle = intent.shouldShowRefundToggle
                // Sending Start twice while still Loading adds the observer again.
                paymentConfigurationManager.state.addObserver(paymentConfigurationObserver)
                current
            }
            ViewIntent.NoConfiguration -> State.TippingUnavailable
            else -> current
        }
    }

    /**
     * Only a new configuration can leave this state. NoConfiguration and all user intents keep it.
     */
    private fun reduce(current: State.TippingUnavailable, intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
            else -> current
        }
    }

    private fun reduce(current: State.TippingDisabled, intent: ViewIntent): State {
        // A later configuration refreshes only availableStyles. The enabled flag, selected style,
        // currency and refund fields keep their current values, and NoConfiguration is ignored
        // here.
        return when (intent) {
            is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
            ViewIntent.EnableTipping -> State.TippingEnabled(
                availableStyles = current.availableStyles,
                selectedStyle = current.selectedStyle,
                customPercentages = current.customPercentages,
                currency = current.currency,
                maxPercentage = current.maxPercentage,
                isRefundAvailable = current.isRefundAvailable,
                isRefundEnabled = current.isRefundEnabled
            )
            else -> current
        }
    }

    /**
     * The style change, custom and predefined selection, and refund toggles are handled only here,
     * so they do nothing while tipping is disabled.
     */
    private fun reduce(current: State.TippingEnabled, intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
            ViewIntent.DisableTipping -> State.TippingDisabled(
                availableStyles = current.availableStyles,
                selectedStyle = current.selectedStyle,
                customPercentages = current.customPercentages,
                currency = current.currency,
                maxPercentage = current.maxPercentage,
                isRefundAvailable = current.isRefundAvailable,
                isRefundEnabled = current.isRefundEnabled,
            )
            // Picks the first non-Percent style. If every style is Percent, for example [Percent],
            // the state drops to TippingUnavailable instead.
            ViewIntent.SelectCustomTipAmount -> {
                val fixedAmountStyle = current.availableStyles.firstOrNull { style ->
                    style !is GratuityRequestType.Percent
                } ?: return State.TippingUnavailable

                current.copy(selectedStyle = fixedAmountStyle)
            }
            // Needs at least one Percent style. Without one, the state drops to
            // TippingUnavailable.
            ViewIntent.SelectPredefinedTipping -> {
                val percentageStyle = current.availableStyles.firstOrNull { style ->
                    style is GratuityRequestType.Percent
                } ?: return State.TippingUnavailable

                when {
                    // When a Percent style is already selected, the state is returned as is, so
                    // mutate sees no style change and sends nothing.
                    current.selectedStyle is GratuityRequestType.Percent -> current
                    // Custom percentages take precedence over the predefined list. minPAVersion
                    // and allowCents are still copied from the first Percent style in
                    // availableStyles.
                    current.customPercentages != null -> current.copy(
                        selectedStyle = GratuityRequestType.Percent(
                            options = current.customPercentages,
                            minimumVersion = percentageStyle.minPAVersion,
                            allowCents = percentageStyle.allowCents
                        )
                    )
                    else -> current.copy(selectedStyle = percentageStyle)
                }
            }
            // mutate sees the flag flip between two TippingEnabled states and forwards it to the
            // manager along with an analytics event.
            ViewIntent.EnableRefundTipping -> current.copy(isRefundEnabled = true)
            ViewIntent.DisableRefundTipping -> current.copy(isRefundEnabled = false)
            else -> current
        }
    }

    /**
     * The when expression is exhaustive over the sealed State, so adding a State subclass requires
     * a branch here.
     */
    internal fun reduce(current: State, intent: ViewIntent): State = when (current) {
        is State.Loading -> reduce(current, intent)
        is State.TippingUnavailable -> reduce(current, intent)
        is State.TippingDisabled -> reduce(current, intent)
        is State.TippingEnabled -> reduce(current, intent)
    }

    /**
     * The reducer result is logged with the previous state and the intent before it is stored.
     * Storing it then triggers mutate through the MutableState callback.
     */
    fun intent(intent: ViewIntent) {
        _state.update {
            reduce(it, intent).also { newState ->
                Log.V3TippingSettingsViewModel.d("State: $it -> $newState Intent: $intent")
            }
        }
    }

    /**
     * Reports which of the two available states was first shown, for this reader model.
     */
    private fun reportViewedTippingSettings(isTippingEnabled: Boolean) {
        InternalDependencyHolder.getInstance().analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                isTippingEnabled,
                ReaderModel.DatecsV3
            )
        )
    }

    private fun reportRefundTippingEnabled() {
        InternalDependencyHolder.getInstance().analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                isRefundTippingOn = true,
                ReaderModel.DatecsV3
            )
        )
    }

    private fun reportRefundTippingDisabled() {
        InternalDependencyHolder.getInstance().analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                isRefundTippingOn = false,
                ReaderModel.DatecsV3
            )
        )
    }

    /**
     * Runs once for each stored state change. It sends manager actions only for differences
     * between the two states, so the manager hears about user changes without being told again
     * about values it already sent.
     */
    internal fun mutate(old: State, new: State) {
        // Style and refund changes are sent only while tipping stays enabled. Styles are compared
        // by hexCode, so two different objects with the same hexCode do not send an action.
        if (old is State.TippingEnabled && new is State.TippingEnabled) {
            if (old.selectedStyle.hexCode != new.selectedStyle.hexCode) {
                paymentConfigurationManager.action(
                    PaymentConfigurationManager.Action.SelectSettingsTippingStyle(
                        ReaderModel.DatecsV3,
                        new.selectedStyle
                    )
                )
            }
            if (old.isRefundEnabled != new.isRefundEnabled) {
                // The analytics event is reported before the manager action is sent.
                val action = if (new.isRefundEnabled) {
                    reportRefundTippingEnabled()
                    PaymentConfigurationManager.Action.EnableRefundTipping
                } else {
                    reportRefundTippingDisabled()
                    PaymentConfigurationManager.Action.DisableRefundTipping
                }
                paymentConfigurationManager.action(action)
            }
        }
        // Only a switch between enabled and disabled sends EnableTipping or DisableTipping. Moving
        // to TippingUnavailable sends nothing, because that state is not TippingAvailable.
        if (old is State.TippingAvailable && new is State.TippingAvailable && old::class != new::class) {
            val gratuityStateActionToSend = when (new) {
                is State.TippingEnabled -> PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsV3)
                else -> PaymentConfigurationManager.Action.DisableTipping(ReaderModel.DatecsV3)
            }
            paymentConfigurationManager.action(gratuityStateActionToSend)
        }

        // Fires only on leaving Loading with a configuration. A move to TippingUnavailable reports
        // no view event.
        if (old is State.Loading && new is State.TippingAvailable) {
            reportViewedTippingSettings(isTippingEnabled = new is State.TippingEnabled)
        }
    }

    /**
     * The public read-only view of _state. State changes only through intent.
     */
    val state: LiveData<State> = _state.toLiveData()

    override fun onCleared() {
        if (paymentConfigurationManagerDelegate.isInitialized()) {
            paymentConfigurationManager.state.removeObserver(paymentConfigurationObserver)
        }
        super.onCleared()
    }
}
