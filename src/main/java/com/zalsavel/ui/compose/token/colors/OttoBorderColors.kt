/*
 * Defines the border color roles and builds a light and a dark set of them from OttoColorPalette
 * entries. A caller picks one set and reads borders by role name.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoBorderColors(
    val action: Color,
    val divider: Color,
    val error: Color,
    val form: Color,
    val info: Color,
    val success: Color,
    val warning: Color,
    val disabled: Color,
    val hover: Color,
    val formFocus: Color,
    val focus: Color,
)

/**
 * action, formFocus and focus all resolve to primaryBlue400, so a focused form field shows the
 * same border color as an action border.
 */
internal val LightOttoBorderColors = OttoBorderColors(
    action = OttoColorPalette.primaryBlue400,
    divider = OttoColorPalette.neutrals200,
    error = OttoColorPalette.error600,
    form = OttoColorPalette.greys400,
    info = OttoColorPalette.primaryBlue500,
    success = OttoColorPalette.success600,
    warning = OttoColorPalette.warning600,
    disabled = OttoColorPalette.greys300,
    hover = OttoColorPalette.primaryBlue300,
    formFocus = OttoColorPalette.primaryBlue400,
    focus = OttoColorPalette.primaryBlue400
)

/**
 * warning keeps the light set's warning600 entry. form and disabled share surfaceDark200, and
 * divider and hover share surfaceDark300, so each pair looks identical in dark mode.
 */
internal val DarkOttoBorderColors = OttoBorderColors(
    action = OttoColorPalette.primaryBlue300,
    divider = OttoColorPalette.surfaceDark300,
    error = OttoColorPalette.error400,
    form = OttoColorPalette.surfaceDark200,
    info = OttoColorPalette.primaryBlue300,
    success = OttoColorPalette.success400,
    warning = OttoColorPalette.warning600,
    disabled = OttoColorPalette.surfaceDark200,
    hover = OttoColorPalette.surfaceDark300,
    formFocus = OttoColorPalette.primaryBlue300,
    focus = OttoColorPalette.primaryBlue300,
)
