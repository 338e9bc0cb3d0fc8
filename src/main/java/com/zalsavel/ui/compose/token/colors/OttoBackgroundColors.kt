/*
 * Defines the background color roles and builds two fixed sets of them, one for a light theme and
 * one for a dark theme, by picking entries from shared palette objects. Both sets are internal, so
 * code outside this module cannot name them directly.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two sets holding the same colors compare equal, and copy() can derive a variant
 * that overrides single roles without changing the shared instances.
 */
data class OttoBackgroundColors(
    val default: Color,
    val greys100: Color,
    val greys200: Color,
    val alwaysDark: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val action: Color,
    val actionPressed: Color,
    val menu: Color,
    val menuHover: Color,
    val menuSelected: Color,
)

/**
 * default alone is read from PPUIColorPalette, while every other role reads OttoColorPalette.
 * action and actionPressed point at the same entry here, so they render alike in this set.
 */
internal val LightOttoBackgroundColors = OttoBackgroundColors(
    default = PPUIColorPalette.greysWhite,
    greys100 = OttoColorPalette.neutrals100,
    greys200 = OttoColorPalette.neutrals200,
    alwaysDark = OttoColorPalette.silicon25,
    success = OttoColorPalette.success200,
    warning = OttoColorPalette.yellow200,
    error = OttoColorPalette.red100Bridge,
    action = OttoColorPalette.primaryBlue200,
    actionPressed = OttoColorPalette.primaryBlue200,
    menu = OttoColorPalette.primaryBlue600,
    menuHover = OttoColorPalette.greysWhite,
    menuSelected = OttoColorPalette.silicon00,
)

/**
 * Each role uses a different palette entry from the light set. Here actionPressed differs from
 * action.
 */
internal val DarkOttoBackgroundColors = OttoBackgroundColors(
    default = OttoColorPalette.greys700,
    greys100 = OttoColorPalette.surfaceDarkOverlay700,
    greys200 = OttoColorPalette.surfaceDark400,
    alwaysDark = OttoColorPalette.silicon50,
    success = OttoColorPalette.green600,
    warning = OttoColorPalette.brown600,
    error = OttoColorPalette.red600,
    action = OttoColorPalette.primaryBlue700,
    actionPressed = OttoColorPalette.primaryBlue600,
    menu = OttoColorPalette.surfaceDark100,
    menuHover = OttoColorPalette.greys550,
    menuSelected = OttoColorPalette.altGrey600,
)
