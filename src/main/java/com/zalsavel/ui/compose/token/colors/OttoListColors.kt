/*
 * Maps the default, hover, pressed and selected states of list-like components to palette colors,
 * with one set per theme.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * Otto's list like component color tokens
 * */

data class OttoListColors(
    val default: Color,
    val hover: Color,
    val pressed: Color,
    val selected: Color
)

/**
 * Hover and pressed map to the same color in both sets, so those two states look the same.
 */
val LightOttoListColors = OttoListColors(
    default = OttoColorPalette.greysWhite,
    hover = OttoColorPalette.greys200,
    pressed = OttoColorPalette.greys200,
    selected = OttoColorPalette.baseOutline
)

val DarkOttoListColors = OttoListColors(
    default = OttoColorPalette.greys700,
    hover = OttoColorPalette.greys600,
    pressed = OttoColorPalette.greys600,
    selected = OttoColorPalette.surfaceDarkOverlay700
)
