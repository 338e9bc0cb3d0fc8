/*
 * Builds the light and dark selector color sets, each filling all eleven slots from shared palette
 * entries and kept internal to this module.
 */
@file:JvmName("OttoSelectorColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * In the light set, disabled reuses idleDefault's greys300, and errorDefault and errorPressed
 * share error600 while errorHover uses error400.
 */
internal val LightOttoSelectorColors = OttoSelectorColors(
    idleDefault = OttoColorPalette.greys300,
    idleHover = OttoColorPalette.greys400,
    selectedDefault = OttoColorPalette.primaryBlue400,
    selectedHover = OttoColorPalette.primaryBlue500,
    selectedPressed = OttoColorPalette.primaryBlue600,
    unSelectedDefault = OttoColorPalette.greys400,
    unSelectedHover = OttoColorPalette.greys500,
    disabled = OttoColorPalette.greys300,
    errorDefault = OttoColorPalette.error600,
    errorHover = OttoColorPalette.error400,
    errorPressed = OttoColorPalette.error600
)

/**
 * The idle colors match the light set, and selectedHover and selectedPressed both use
 * primaryBlue400, so a pressed selected control looks the same as a hovered one.
 */
internal val DarkOttoSelectorColors = OttoSelectorColors(
    idleDefault = OttoColorPalette.greys300,
    idleHover = OttoColorPalette.greys400,
    selectedDefault = OttoColorPalette.primaryBlue300,
    selectedHover = OttoColorPalette.primaryBlue400,
    selectedPressed = OttoColorPalette.primaryBlue400,
    unSelectedDefault = OttoColorPalette.surfaceDark200,
    unSelectedHover = OttoColorPalette.greys500,
    disabled = OttoColorPalette.greys500,
    errorDefault = OttoColorPalette.error400,
    errorHover = OttoColorPalette.error600,
    errorPressed = OttoColorPalette.error600
)
