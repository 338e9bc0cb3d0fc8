package com.torlatro.sdk

/**
 * Defines the style of tipping in the SDK.
 * [None] means that tips are not used in the payment flow.
 * [Default] means that percentage based tipping is set to default percentages.
 * [Amount] means that amount based tipping is used.
 * [Percentage] means that percentage based tipping is used.
 */

enum class TorlatroReaderTippingStyle {
    None,
    Default,
    Amount,
    Percentage
}
