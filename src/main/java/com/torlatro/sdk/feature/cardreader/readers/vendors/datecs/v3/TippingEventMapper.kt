/*
 * Turns raw integer codes from the reader into typed tipping values: toTippingEvent picks the
 * event kind, and the other functions decode each tag that the event may carry. A caller decodes
 * the tags first and passes them in as arguments, since toTippingEvent only chooses which of them
 * to keep. Each tag decoder compares the code against the hexCode of every known tag in turn and
 * falls back to a catch-all value when none match.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3

import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagMethod
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagOptionNumber
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagScreen
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

// Maps the reader's action id to the matching tipping event
internal fun Int.toTippingEvent(
    error: TippingEventTagError,
    style: TippingEventTagStyle,
    method: TippingEventTagMethod,
    screen: TippingEventTagScreen,
): TippingEvent = when (this) {
    // Each event keeps only the tags it needs and drops the rest; code 2, for example, keeps error
    // and style but ignores method and screen.
    2 -> TippingEvent.AmountError(error, style)
    3 -> TippingEvent.TipCleared(screen, style)
    // This event takes no tags, so for code 0 all four arguments are ignored.
    0 -> TippingEvent.CustomTipClicked
    4 -> TippingEvent.GoBackClicked(screen, style)
    // Only this branch uses the method tag, so a method decoded for any other code is discarded.
    6 -> TippingEvent.AddTipClicked(method)
    1 -> TippingEvent.ExtraAmountStyleChanged(style)
    5 -> TippingEvent.PayWithError(error, style)
    else -> TippingEvent.Unknown
}

/**
 * The hexCode values are read at runtime, so the branches are checked from the top and the first
 * equal one wins; any other code, negative or large, gives Unknown.
 */
internal fun Int.toTippingEventTagError(): TippingEventTagError =
    when (this) {
        TippingEventTagError.TooHigh.hexCode -> TippingEventTagError.TooHigh
        TippingEventTagError.TooLow.hexCode -> TippingEventTagError.TooLow
        else -> TippingEventTagError.Unknown
    }

internal fun Int.toTippingEventTagMethod(): TippingEventTagMethod =
    when (this) {
        TippingEventTagMethod.OnReaderButton.hexCode -> TippingEventTagMethod.OnReaderButton
        TippingEventTagMethod.PositiveButton.hexCode -> TippingEventTagMethod.PositiveButton
        TippingEventTagMethod.NegativeButton.hexCode -> TippingEventTagMethod.NegativeButton
        TippingEventTagMethod.Timeout.hexCode -> TippingEventTagMethod.Timeout
        else -> TippingEventTagMethod.Unknown
    }

/**
 * An unmatched code maps to NotSelect rather than to an unknown value, so an unrecognized option
 * reads the same as no selection.
 */
internal fun Int.toTippingEventTagOptionNumber(): TippingEventTagOptionNumber =
    when (this) {
        TippingEventTagOptionNumber.Option1.hexCode -> TippingEventTagOptionNumber.Option1
        TippingEventTagOptionNumber.Option2.hexCode -> TippingEventTagOptionNumber.Option2
        TippingEventTagOptionNumber.Option3.hexCode -> TippingEventTagOptionNumber.Option3
        else -> TippingEventTagOptionNumber.NotSelect
    }

internal fun Int.toTippingEventTagScreen(): TippingEventTagScreen =
    when (this) {
        TippingEventTagScreen.PredefinedOptions.hexCode -> TippingEventTagScreen.PredefinedOptions
        TippingEventTagScreen.CustomAmount.hexCode -> TippingEventTagScreen.CustomAmount
        TippingEventTagScreen.TotalAmount.hexCode -> TippingEventTagScreen.TotalAmount
        TippingEventTagScreen.RequestTipping.hexCode -> TippingEventTagScreen.RequestTipping
        else -> TippingEventTagScreen.Unknown
    }

/**
 * This follows the same pattern as the decoders above: a code equal to Percent.hexCode yields
 * Percent, and anything else yields Unknown.
 */
internal fun Int.toTippingEventTagStyle(): TippingEventTagStyle =
    when (this) {
        TippingEventTagStyle.Total.hexCode -> TippingEventTagStyle.Total
        TippingEventTagStyle.Extra.hexCode -> TippingEventTagStyle.Extra
        TippingEventTagStyle.Percent.hexCode -> TippingEventTagStyle.Percent
        else -> TippingEventTagStyle.Unknown
    }
