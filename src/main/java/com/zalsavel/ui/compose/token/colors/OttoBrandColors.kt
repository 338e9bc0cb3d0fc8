/*
 * Groups five brand colors into a set with light and dark instances built from OttoColorPalette.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoBrandColors(
    val magnetic: Color,
    val salmon: Color,
    val mint: Color,
    val lilac: Color,
    val silicon: Color
)

internal val LightOttoBrandColors = OttoBrandColors(
    magnetic = OttoColorPalette.magnetic80,
    salmon = OttoColorPalette.salmon40,
    mint = OttoColorPalette.mint40,
    lilac = OttoColorPalette.lilac50,
    silicon = OttoColorPalette.silicon10
)

/**
 * Every entry matches the light set, so brand colors stay the same across themes, and editing only
 * one set would make them differ.
 */
internal val DarkOttoBrandColors = OttoBrandColors(
    magnetic = OttoColorPalette.magnetic80,
    salmon = OttoColorPalette.salmon40,
    mint = OttoColorPalette.mint40,
    lilac = OttoColorPalette.lilac50,
    silicon = OttoColorPalette.silicon10
)
