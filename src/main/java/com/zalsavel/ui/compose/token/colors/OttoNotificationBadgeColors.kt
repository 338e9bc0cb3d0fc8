/*
 * Holds a notification badge's background and text colors, with one fixed set per theme.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * Otto's notification badge color tokens
 * */

data class OttoNotificationBadgeColors(
    val background: Color,
    val text: Color
)

val LightOttoNotificationBadgeColors = OttoNotificationBadgeColors(
    background = OttoColorPalette.primaryBlue200,
    text = OttoColorPalette.primaryBlue500
)

/**
 * Uses the same palette entries as the light set, so the badge looks identical in both themes.
 */
val DarkOttoNotificationBadgeColors = OttoNotificationBadgeColors(
    background = OttoColorPalette.primaryBlue200,
    text = OttoColorPalette.primaryBlue500
)
