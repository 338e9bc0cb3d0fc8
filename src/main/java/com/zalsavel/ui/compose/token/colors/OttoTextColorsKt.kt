/*
 * Builds the light and dark text color sets, mapping each text role to a shared palette entry and
 * kept internal to this module.
 */
@file:JvmName("OttoTextColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * In the light set, secondary, disabled and placeholder all resolve to greys500, so text in those
 * roles renders identically.
 */
internal val LightOttoTextColors = OttoTextColors(
    default = OttoColorPalette.greys600,
    secondary = OttoColorPalette.greys500,
    highlight = OttoColorPalette.primaryBlue500,
    action = OttoColorPalette.primaryBlue500,
    info = OttoColorPalette.primaryBlue600,
    success = OttoColorPalette.success600,
    warning = OttoColorPalette.greys600,
    error = OttoColorPalette.error600,
    inverted = OttoColorPalette.greysWhite,
    disabled = OttoColorPalette.greys500,
    placeholder = OttoColorPalette.greys500
)

/**
 * In the dark set, secondary and placeholder share surfaceDark100, disabled keeps the light set's
 * greys500, and inverted uses the dark greys700.
 */
internal val DarkOttoTextColors = OttoTextColors(
    default = OttoColorPalette.greysWhite,
    secondary = OttoColorPalette.surfaceDark100,
    highlight = OttoColorPalette.primaryBlue300,
    action = OttoColorPalette.primaryBlue300,
    info = OttoColorPalette.primaryBlue400,
    success = OttoColorPalette.success400,
    warning = OttoColorPalette.warning600,
    error = OttoColorPalette.error300,
    inverted = OttoColorPalette.greys700,
    disabled = OttoColorPalette.greys500,
    placeholder = OttoColorPalette.surfaceDark100
)
