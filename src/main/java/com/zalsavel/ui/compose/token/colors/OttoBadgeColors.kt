/*
 * Holds the single badge color role with light and dark sets that use the same palette entry, so
 * badges look alike in either theme.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoBadgeColors(
    val menu: Color,
)

internal val LightOttoBadgeColors = OttoBadgeColors(
    menu = OttoColorPalette.badgeMenuBridge,
)

internal val DarkOttoBadgeColors = OttoBadgeColors(
    menu = OttoColorPalette.badgeMenuBridge,
)
