package com.torlatro.sdk.feature.tipping.core.v3

/** What the customer did on the model-3 reader's tipping screens (action ids 0..6). */
sealed class TippingEvent {
    data object CustomTipClicked : TippingEvent()
    data class ExtraAmountStyleChanged(val style: TippingEventTagStyle) : TippingEvent()
    data class AmountError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent()
    data class TipCleared(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent()
    data class GoBackClicked(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent()
    data class PayWithError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent()
    data class AddTipClicked(val method: TippingEventTagMethod) : TippingEvent()
    data object Unknown : TippingEvent()
}

/** The reader's report that tipping ended, with the tip in minor units. */
data class TippingCompletedEvent(
    val method: TippingEventTagMethod,
    val screen: TippingEventTagScreen,
    val style: TippingEventTagStyle,
    val optionNumber: TippingEventTagOptionNumber,
    val gratuityAmount: Long,
)
