/*
 * Defines the icon color roles and two fixed presets, one for light themes and one for dark
 * themes, each mapping every role to an OttoColorPalette color. The internal constructor keeps new
 * instances inside this module.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * Holds fifteen icon color roles. Large and Small variants of a role can take different colors,
 * although both presets give each pair the same color.
 */
data class OttoIconColors internal constructor(
    val default: Color,
    val secondary: Color,
    val action: Color,
    val disabled: Color,
    val highlight: Color,
    val info: Color,
    val inverted: Color,
    val successLarge: Color,
    val successSmall: Color,
    val successInverted: Color,
    val warningLarge: Color,
    val warningSmall: Color,
    val errorLarge: Color,
    val errorSmall: Color,
    val errorInverted: Color
)

/**
 * In the light preset, warning roles reuse greys600, the same color as default. All three inverted
 * roles are white.
 */
internal val LightOttoIconColors = OttoIconColors(
    default = OttoColorPalette.greys600,
    secondary = OttoColorPalette.greys500,
    action = OttoColorPalette.primaryBlue500,
    disabled = OttoColorPalette.greys400,
    highlight = OttoColorPalette.primaryBlue500,
    info = OttoColorPalette.primaryBlue600,
    inverted = OttoColorPalette.greysWhite,
    successLarge = OttoColorPalette.success600,
    successSmall = OttoColorPalette.success600,
    successInverted = OttoColorPalette.greysWhite,
    warningLarge = OttoColorPalette.greys600,
    warningSmall = OttoColorPalette.greys600,
    errorLarge = OttoColorPalette.error600,
    errorSmall = OttoColorPalette.error600,
    errorInverted = OttoColorPalette.greysWhite
)

/**
 * In the dark preset, the inverted roles use surfaceDark500 instead of white, and action and
 * highlight share primaryBlue300.
 */
internal val DarkOttoIconColors = OttoIconColors(
    default = OttoColorPalette.greysWhite,
    secondary = OttoColorPalette.surfaceDark100,
    action = OttoColorPalette.primaryBlue300,
    disabled = OttoColorPalette.greys500,
    highlight = OttoColorPalette.primaryBlue300,
    info = OttoColorPalette.primaryBlue400,
    inverted = OttoColorPalette.surfaceDark500,
    successLarge = OttoColorPalette.success400,
    successSmall = OttoColorPalette.success400,
    successInverted = OttoColorPalette.surfaceDark500,
    warningLarge = OttoColorPalette.warning600,
    warningSmall = OttoColorPalette.warning600,
    errorLarge = OttoColorPalette.error400,
    errorSmall = OttoColorPalette.error400,
    errorInverted = OttoColorPalette.surfaceDark500
)
