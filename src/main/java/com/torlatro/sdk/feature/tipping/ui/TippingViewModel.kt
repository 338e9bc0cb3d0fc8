package com.torlatro.sdk.feature.tipping.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import java.util.Currency

/**
 * The in-app tipping pages' logic, shared by the pages of one activity: the offer (add or skip a
 * tip), then the custom tip as a percentage or as a fixed amount, entered on the keypad or with
 * plus/minus and checked against the maximum percentage before it can be paid.
 *
 * Page states stay as the value. The outcomes (TipAmountEntered, Cancelled and the accessibility
 * ones) reach the observers once and the value goes back to the page shown, so a page or host
 * that starts observing later never acts on an old outcome.
 */
internal class TippingViewModel : ViewModel() {

    /** Not sealed: each page and the host handle only their own states. */
    abstract class State {
        class OfferTipping(val currency: Currency, val amount: Long) : State()

        /** [gratuity] is the percentage; [total] the amount with the tip it gives. */
        class EnteringCustomPercentOption(
            val currency: Currency,
            val amount: Long,
            val gratuity: Int,
            val total: Long,
            val accessibilityModeType: AccessibilityModeType?,
        ) : State()

        /** [gratuity] is the tip in minor units; with [useCents] false it holds whole units only. */
        class EnteringCustomAmountOption(
            val currency: Currency,
            val amount: Long,
            val gratuity: Long,
            val total: Long,
            val accessibilityModeType: AccessibilityModeType?,
            val useCents: Boolean,
        ) : State()

        class NotValidCustomPercentOption(
            val currency: Currency,
            val amount: Long,
            val gratuity: Int,
            val total: Long,
            val accessibilityModeType: AccessibilityModeType?,
            val validationResult: GratuityAmountValidator.Result,
            val maxPercentage: Int,
        ) : State()

        /** [maxAmount] is the highest tip allowed, in minor units. */
        class NotValidCustomAmountOption(
            val currency: Currency,
            val amount: Long,
            val gratuity: Long,
            val total: Long,
            val accessibilityModeType: AccessibilityModeType?,
            val useCents: Boolean,
            val validationResult: GratuityAmountValidator.Result,
            val maxAmount: Long,
        ) : State()

        /** The gratuity as the payment's request [type] takes it: the new total for Total, the tip otherwise. */
        class TipAmountEntered(val gratuity: Long, val type: GratuityRequestType, val isPreset: Boolean) : State()

        object Cancelled : State()

        class SelectAccessibilityMode(val accessibilityModeType: AccessibilityModeType) : State()

        object ShowAccessibilityModeOptions : State()

        object HideAccessibilityModeOptions : State()
    }

    sealed class ViewIntent {
        class Start(
            val amount: Long,
            val currency: Currency,
            val mode: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityMode: AccessibilityModeType?,
        ) : ViewIntent()

        /** Shows the page again after a cancel that was not confirmed. */
        object Continue : ViewIntent()
        object Cancel : ViewIntent()
        object AcceptTippingOffer : ViewIntent()
        object DeclineTippingOffer : ViewIntent()
        class KeypadEvent(val key: KeypadView.Key) : ViewIntent()
        object PlusButtonClicked : ViewIntent()
        object MinusButtonClicked : ViewIntent()
        object SwitchToPercent : ViewIntent()
        object SwitchToAmount : ViewIntent()
        object PayButtonClicked : ViewIntent()
        object ShowAccessibilityModes : ViewIntent()
        object HideAccessibilityModes : ViewIntent()
        class SelectAccessibilityMode(val mode: AccessibilityModeType) : ViewIntent()
    }

    private val _state = MutableLiveData<State>()
    val state: LiveData<State> = _state

    private val validator = GratuityAmountValidator.create()
    private var start: ViewIntent.Start? = null
    private var page: State? = null
    private var percentTab = false
    private var percent = 0
    private var tip = 0L

    /** The accessibility modes the reader offers, from the last Start. */
    val supportedAccessibilityModes: List<AccessibilityModeType>
        get() = start?.supportedAccessibilityModes.orEmpty()

    fun intent(intent: ViewIntent) {
        if (intent is ViewIntent.Start) return begin(intent)
        val start = start ?: return
        when (intent) {
            ViewIntent.Continue -> page?.let { _state.value = it }
            ViewIntent.Cancel -> outcome(State.Cancelled)
            ViewIntent.AcceptTippingOffer -> show(entry(start))
            ViewIntent.DeclineTippingOffer -> outcome(State.TipAmountEntered(requested(start, 0), start.mode, false))
            is ViewIntent.KeypadEvent -> edit { value -> typed(value, intent.key) }
            ViewIntent.PlusButtonClicked -> edit { value -> value + 1 }
            ViewIntent.MinusButtonClicked -> edit { value -> (value - 1).coerceAtLeast(0) }
            ViewIntent.SwitchToPercent -> switchTab(true)
            ViewIntent.SwitchToAmount -> switchTab(false)
            ViewIntent.PayButtonClicked -> pay(start)
            ViewIntent.ShowAccessibilityModes -> outcome(State.ShowAccessibilityModeOptions)
            ViewIntent.HideAccessibilityModes -> outcome(State.HideAccessibilityModeOptions)
            is ViewIntent.SelectAccessibilityMode -> outcome(State.SelectAccessibilityMode(intent.mode))
            is ViewIntent.Start -> Unit
        }
    }

    private fun begin(intent: ViewIntent.Start) {
        start = intent
        // A percentage request starts on the percent tab, the others on the amount tab.
        percentTab = intent.mode is GratuityRequestType.Percent
        percent = 0
        tip = 0
        show(State.OfferTipping(intent.currency, intent.amount))
    }

    private fun show(state: State) {
        page = state
        _state.value = state
    }

    private fun outcome(state: State) {
        _state.value = state
        page?.let { _state.value = it }
    }

    /** Changes the value on the tab shown, counted in percents or in currency units (cents when allowed). */
    private fun edit(change: (Long) -> Long) {
        if (page is State.OfferTipping) return
        val start = start ?: return
        val step = step(start)
        if (percentTab) {
            percent = change(percent.toLong()).coerceAtMost(MAX_PERCENT).toInt()
        } else {
            tip = change(tip / step).coerceAtMost(MAX_UNITS) * step
        }
        show(entry(start))
    }

    private fun typed(value: Long, key: KeypadView.Key): Long = when (key.type) {
        KeyPadType.RAW -> value * 10 + (key.value ?: 0)
        KeyPadType.DOUBLE_ZERO -> value * 100
        KeyPadType.BACK -> value / 10
    }

    private fun switchTab(toPercent: Boolean) {
        val start = start ?: return
        if (page is State.OfferTipping || percentTab == toPercent) return
        percentTab = toPercent
        show(entry(start))
    }

    private fun pay(start: ViewIntent.Start) {
        val current = page
        if (current !is State.EnteringCustomPercentOption && current !is State.EnteringCustomAmountOption) return
        // The reader's preset options are not offered here, so a tip paid on this page is never a preset.
        outcome(State.TipAmountEntered(requested(start, tipOf(start)), start.mode, false))
    }

    /** The page for the value entered, checked the way the payment checks it. */
    private fun entry(start: ViewIntent.Start): State {
        val tip = tipOf(start)
        val total = start.amount + tip
        val result = validator.validateGratuity(start.mode, requested(start, tip), start.amount, start.maxPercentage)
        val valid = result != GratuityAmountValidator.Result.TooHigh && result != GratuityAmountValidator.Result.TooLow
        return when {
            percentTab && valid -> State.EnteringCustomPercentOption(
                start.currency, start.amount, percent, total, start.accessibilityMode
            )
            percentTab -> State.NotValidCustomPercentOption(
                start.currency, start.amount, percent, total, start.accessibilityMode, result!!, start.maxPercentage
            )
            valid -> State.EnteringCustomAmountOption(
                start.currency, start.amount, tip, total, start.accessibilityMode, start.allowCents
            )
            else -> State.NotValidCustomAmountOption(
                start.currency, start.amount, tip, total, start.accessibilityMode, start.allowCents, result!!,
                start.amount * start.maxPercentage / 100
            )
        }
    }

    /** The tip in minor units; a percentage tip is rounded down, to whole units when cents are not allowed. */
    private fun tipOf(start: ViewIntent.Start): Long =
        if (percentTab) start.amount * percent / 100 / step(start) * step(start) else tip

    private fun requested(start: ViewIntent.Start, tip: Long): Long =
        if (start.mode is GratuityRequestType.Total) start.amount + tip else tip

    private fun step(start: ViewIntent.Start): Long =
        if (start.allowCents) 1 else Math.pow(10.0, start.currency.defaultFractionDigits.coerceAtLeast(0).toDouble()).toLong()

    private companion object {
        const val MAX_PERCENT = 999L
        const val MAX_UNITS = 999_999_999L
    }
}
