/*
 * Builds the light and dark progress color sets from shared palette entries, visible only inside
 * this module.
 */
@file:JvmName("OttoProgressColorsKt")

package com.zalsavel.ui.compose.token.colors

internal val LightOttoProgressColors = OttoProgressColors(
    track = OttoColorPalette.neutrals300,
    trackInverted = OttoColorPalette.primaryBlue500,
    indicator = OttoColorPalette.primaryBlue400,
    indicatorInverted = OttoColorPalette.primaryBlue300
)

/**
 * The dark set reverses the light set's indicator shades, using primaryBlue300 for the normal
 * indicator and primaryBlue400 for the inverted one.
 */
internal val DarkOttoProgressColors = OttoProgressColors(
    track = OttoColorPalette.surfaceDark300,
    trackInverted = OttoColorPalette.surfaceDark100,
    indicator = OttoColorPalette.primaryBlue300,
    indicatorInverted = OttoColorPalette.primaryBlue400
)
