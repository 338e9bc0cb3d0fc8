package com.torlatro.sdk.feature.tipping.core.v3

/*
 * Tags of the model-3 reader's tipping events. [hexCode] is the byte the reader sends; Unknown
 * (and NotSelect) take what a missing or unmatched byte reads as. toString gives the tag name,
 * which analytics reports.
 */

sealed class TippingEventTagError(val hexCode: Int) {
    data object TooHigh : TippingEventTagError(0x01)
    data object TooLow : TippingEventTagError(0x02)
    data object Unknown : TippingEventTagError(-1)
}

sealed class TippingEventTagStyle(val hexCode: Int) {
    data object Extra : TippingEventTagStyle(0x01)
    data object Total : TippingEventTagStyle(0x02)
    data object Percent : TippingEventTagStyle(0x03)
    data object Unknown : TippingEventTagStyle(-1)
}

sealed class TippingEventTagMethod(val hexCode: Int) {
    data object OnReaderButton : TippingEventTagMethod(0x01)
    data object PositiveButton : TippingEventTagMethod(0x02)
    data object NegativeButton : TippingEventTagMethod(0x03)
    data object Timeout : TippingEventTagMethod(0x04)
    data object Unknown : TippingEventTagMethod(-1)
}

sealed class TippingEventTagScreen(val hexCode: Int) {
    data object PredefinedOptions : TippingEventTagScreen(0x01)
    data object CustomAmount : TippingEventTagScreen(0x02)
    data object TotalAmount : TippingEventTagScreen(0x03)
    data object RequestTipping : TippingEventTagScreen(0x04)
    data object Unknown : TippingEventTagScreen(-1)
}

sealed class TippingEventTagOptionNumber(val hexCode: Int) {
    data object NotSelect : TippingEventTagOptionNumber(0x00)
    data object Option1 : TippingEventTagOptionNumber(0x01)
    data object Option2 : TippingEventTagOptionNumber(0x02)
    data object Option3 : TippingEventTagOptionNumber(0x03)
}
