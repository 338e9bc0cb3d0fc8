/*
 * Holds the tipping settings screen's state for one reader model and keeps it in step with the
 * payment configuration manager. Updates from the manager are turned into ViewIntents, and user
 * actions arrive through intent() as ViewIntents too. Both pass through a reducer that picks a
 * handler by the current State. The `mutate` callback compares each old and new state and sends
 * matching actions back to the manager, and it reports an analytics event when the screen first
 * leaves loading. The observer is added in init and removed in onCleared, so the manager's state
 * is watched only for the ViewModel's lifetime.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

import java.util.Currency

/**
 * A top-level lazy delegate, so every instance shares the one logger created on first use.
 */
val Log.Companion.TerminalTippingSettingsViewModel by lazy { Log.get("TerminalTippingSettingsViewModel") }

internal class TerminalTippingSelectionViewModel private constructor(
    internal val readerModel: ReaderModel,
    paymentConfigurationManager: Lazy<PaymentConfigurationManager>
) : ViewModel() {
    /**
     * Delegating to the Lazy defers the lookup until first access, but the init block reads it, so
     * the manager is resolved during construction.
     */
    private val paymentConfigurationManager by paymentConfigurationManager

    /**
     * View state of the tipping settings
     */
    sealed class State {
        /** Loading tipping configuration  */
        object Loading : State()

        /** Tipping is unavailable for reader model  */
        object TippingUnavailable : State()

        /** Tipping is available for reader model  */
        interface TippingAvailable {
            /** Available gratuity styles  */
            val availableStyles: List<GratuityRequestType>

            /** Selected tipping style  */
            val selectedStyle: GratuityRequestType

            /** Custom percentages used for this configuration  */
            val customPercentages: List<Int>?

            /** Currency used in payment configuration  */
            val currency: Currency
            val maxPercentage: Int
        }

        /** Tipping disabled for reader model  */
        data class TippingDisabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int
        ) : State(), TippingAvailable

        /** Tipping is enabled for reader model  */
        data class TippingEnabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int
        ) : State(), TippingAvailable

        /**
         * True only for TippingDisabled and TippingEnabled, the two states that implement
         * TippingAvailable.
         */
        val isTippingAvailable: Boolean get() = this is TippingAvailable
    }

    /** Actions for the view model  */
    sealed class ViewIntent {
        /** Configuration is still loading  */
        object Loading : ViewIntent()

        /** No tipping configuration for reader model  */
        object NoConfiguration : ViewIntent()

        /** Enable tipping for payment config  */
        object EnableTipping : ViewIntent()

        /** Disable tipping for configuration  */
        object DisableTipping : ViewIntent()

        /** Configuration for tipping updated  */
        data class ConfigUpdated(
            val isAvailable: Boolean,
            val isEnabled: Boolean,
            val selectedStyle: GratuityRequestType,
            val customPercentages: List<Int>?,
            val availableStyles: List<GratuityRequestType>,
            val currency: Currency,
            val maxPercentage: Int
        ) : ViewIntent()

        /** Chose to use custom tipping value  */
        object SelectCustomTipAmount : ViewIntent()

        /** Chose to use predefined percentage tipping  */
        object SelectPredefinedTipping : ViewIntent()
    }

    /** State for tipping  */
    private val _state = MutableState.create<State>(State.Loading, ::mutate)

    /** State provider  */
    val state: LiveData<State> = _state.toLiveData()

    /** Observer for gratuity configuration for payment configuration manager  */
    private val paymentConfigurationObserver = StateObserver<PaymentConfigurationManager.State> {
        // For a configuration, finds the gratuity entry whose readerModel equals this one; null
        // entries are skipped by the safe call. If no entry matches, NoConfiguration is sent
        // instead of ConfigUpdated.
        when (it) {
            is PaymentConfigurationManager.State.HasConfiguration -> it.configuration.gratuityConfigs.find { gratuity ->
                gratuity?.readerModel == readerModel
            }?.also { gratuity: PaymentConfiguration.Gratuity ->
                intent(
                    ViewIntent.ConfigUpdated(
                        gratuity.isAvailable,
                        gratuity.isEnabled,
                        gratuity.settingStyle,
                        gratuity.customPercentages,
                        gratuity.availableStyles,
                        it.configuration.currency,
                        gratuity.maxPercentage
                    )
                )
            } ?: intent(ViewIntent.NoConfiguration)
            // Every other manager state maps to the Loading intent, which no reducer acts on, so
            // it leaves the current state as it is.
            PaymentConfigurationManager.State.NoConfiguration,
            PaymentConfigurationManager.State.Offline -> intent(ViewIntent.NoConfiguration)
            else -> intent(ViewIntent.Loading)
        }
    }

    init {
        // The observer is registered here and must be removed in onCleared, or the manager keeps a
        // reference to this ViewModel.
        this.paymentConfigurationManager.state.addObserver(paymentConfigurationObserver)
    }

    override fun onCleared() {
        // Removal comes before super.onCleared so no further manager updates reach a cleared
        // ViewModel.
        this.paymentConfigurationManager.state.removeObserver(paymentConfigurationObserver)
        super.onCleared()
    }

    /** Maps an updated configuration to a state  */
    private fun onConfigUpdate(configUpdated: ViewIntent.ConfigUpdated) = when {
        // Availability is checked first, so a config with isAvailable false and isEnabled true
        // still gives TippingUnavailable.
        !configUpdated.isAvailable -> State.TippingUnavailable
        configUpdated.isEnabled -> State.TippingEnabled(
            configUpdated.availableStyles,
            configUpdated.selectedStyle,
            configUpdated.customPercentages,
            configUpdated.currency,
            configUpdated.maxPercentage
        )
        else -> State.TippingDisabled(
            configUpdated.availableStyles,
            configUpdated.selectedStyle,
            configUpdated.customPercentages,
            configUpdated.currency,
            configUpdated.maxPercentage
        )
    }

    /** State manipulation for [State.Loading] state  */
    private fun reduce(
        current: State.Loading,
        intent: ViewIntent
    ): State = when (intent) {
        is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
        // Only Loading turns NoConfiguration into TippingUnavailable; every other state falls
        // through to its else branch and ignores it, so losing the configuration later does not
        // hide the settings.
        ViewIntent.NoConfiguration -> State.TippingUnavailable
        else -> current
    }

    /** State manipulation for gratuity configuration manager for [State.TippingUnavailable]  */
    private fun reduce(
        current: State.TippingUnavailable,
        intent: ViewIntent
    ): State = when (intent) {
        is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
        else -> current
    }

    /** State manipulation for tipping manipulation for [State.TippingDisabled] state  */
    private fun reduce(
        current: State.TippingDisabled,
        intent: ViewIntent
    ): State = when (intent) {
        // Enabling copies every field across unchanged. A ConfigUpdated here refreshes only
        // availableStyles, so the manager's isEnabled and selectedStyle do not overwrite a state
        // that is already available.
        ViewIntent.EnableTipping -> State.TippingEnabled(
            current.availableStyles,
            current.selectedStyle,
            current.customPercentages,
            current.currency,
            current.maxPercentage
        )
        is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
        else -> current
    }

    /** State manipulation for tipping manipulation for [State.TippingEnabled] state  */
    private fun reduce(
        current: State.TippingEnabled,
        intent: ViewIntent
    ): State = when (intent) {
        // Mirrors the disabled reducer: disabling copies all fields, and a ConfigUpdated replaces
        // only availableStyles.
        ViewIntent.DisableTipping -> State.TippingDisabled(
            current.availableStyles,
            current.selectedStyle,
            current.customPercentages,
            current.currency,
            current.maxPercentage
        )
        is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
        // Picks the first style that is not Percent. For example, availableStyles [Percent, X]
        // selects X. If every style is Percent, or the list is empty, the state drops to
        // TippingUnavailable.
        ViewIntent.SelectCustomTipAmount -> current.availableStyles.firstOrNull { it !is GratuityRequestType.Percent }
            ?.let {
                current.copy(selectedStyle = it)
            } ?: State.TippingUnavailable

        // Finds the first Percent style to serve as the template. If there is none, the state
        // becomes TippingUnavailable.
        ViewIntent.SelectPredefinedTipping -> current.availableStyles.firstOrNull { it is GratuityRequestType.Percent }
            ?.let {
                // With custom percentages, a new Percent is built from them, taking minPAVersion
                // and allowCents from the available Percent entry. Without them, the available
                // entry is used as it is.
                if (current.customPercentages != null) {
                    current.copy(
                        selectedStyle = GratuityRequestType.Percent(
                            current.customPercentages,
                            it.minPAVersion,
                            it.allowCents
                        )
                    )
                } else {
                    // The template is selected unchanged, so its own percentages apply.
                    current.copy(selectedStyle = it)
                }
            } ?: State.TippingUnavailable
        else -> current
    }

    /** State manipulation for view model  */
    internal fun reduce(
        current: State,
        intent: ViewIntent
    ): State = when (current) {
        is State.Loading -> reduce(current, intent)
        is State.TippingUnavailable -> reduce(current, intent)
        is State.TippingDisabled -> reduce(current, intent)
        is State.TippingEnabled -> reduce(current, intent)
    }

    /**
     * Sends the view event through the shared InternalDependencyHolder reporter, tagged with this
     * reader model.
     */
    private fun reportViewedTippingSettings(isTippingEnabled: Boolean) {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                isTippingEnabled,
                readerModel
            )
        )
    }

    /**
     * Map state changes to further actions
     */
    internal fun mutate(old: State, state: State) {
        when {
            // Only a style change within the enabled state is pushed to the manager, and the
            // change is detected by hexCode rather than by equality. A style change while disabled
            // sends nothing.
            old is State.TippingEnabled && state is State.TippingEnabled && old.selectedStyle.hexCode != state.selectedStyle.hexCode -> paymentConfigurationManager.action(
                PaymentConfigurationManager.Action.SelectSettingsTippingStyle(
                    readerModel,
                    state.selectedStyle
                )
            )
        }
        when {
            // Acts only when both states are available. Staying in the same class sends nothing,
            // so a ConfigUpdated from the manager is not echoed back. Moving between disabled and
            // enabled sends EnableTipping or DisableTipping. Transitions into or out of Loading
            // and TippingUnavailable send nothing.
            old is State.TippingAvailable && state is State.TippingAvailable -> when {
                old::class == state::class -> Unit
                state is State.TippingEnabled -> paymentConfigurationManager.action(
                    PaymentConfigurationManager.Action.EnableTipping(readerModel)
                )
                else -> paymentConfigurationManager.action(
                    PaymentConfigurationManager.Action.DisableTipping(readerModel)
                )
            }
        }
        when {
            // No reducer ever returns Loading, so this report can fire only on leaving Loading.
            // Leaving Loading for TippingUnavailable reports nothing.
            old is State.Loading && state is State.TippingAvailable -> reportViewedTippingSettings(state is State.TippingEnabled)
        }
    }

    /**
     * Perform intent and yield new state
     */
    fun intent(
        intent: ViewIntent
    ) {
        // The reducer runs on the current value. `mutate` was registered with MutableState.create
        // as the state's callback.
        _state.update { current ->
            reduce(current, intent).also {
                // Logs the previous state, the new state and the intent, even when the reducer
                // returned the same state.
                Log.TerminalTippingSettingsViewModel.d("State: $current -> $it Intent: $intent")
            }
        }
    }

    /**
     * This no-argument constructor defaults to ReaderModel.DatecsTouchV1 and resolves the manager
     * from TorlatroGlobalContext.
     */
    constructor() : this(
        ReaderModel.DatecsTouchV1,
        lazy {
            // The type parameter is inferred from the expected Lazy<PaymentConfigurationManager>,
            // and null is passed as the lookup's second argument.
            TorlatroGlobalContext.get(
                KeyTag(PaymentConfigurationManager::class.java),
                null
            )
        }
    )

    /**
     * Used by factory; the manager is still looked up from TorlatroGlobalContext, but for the
     * given reader model.
     */
    private constructor(readerModel: ReaderModel) : this(
        readerModel,
        lazy {
            TorlatroGlobalContext.get<PaymentConfigurationManager>(
                KeyTag(PaymentConfigurationManager::class.java),
                null
            )
        }
    )

    /**
     * Wraps an existing manager with lazyOf, so no global lookup takes place.
     */
    constructor(
        readerModel: ReaderModel,
        paymentConfigurationManager: PaymentConfigurationManager
    ) : this(readerModel, lazyOf(paymentConfigurationManager))

    companion object {
        // Ignores modelClass and always builds this ViewModel for the given reader model, casting
        // the result to T.
        fun factory(readerModel: ReaderModel) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TerminalTippingSelectionViewModel(
                    readerModel
                ) as T
        }
    }
}
