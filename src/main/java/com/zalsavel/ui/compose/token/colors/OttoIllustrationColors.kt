/*
 * Defines eighteen illustration colors as outline, fill and shadow for each of six named tones,
 * plus one fixed instance each for light and dark themes. Both instances take every value from
 * OttoColorPalette, so the tokens only map roles onto palette entries and keep no state of their
 * own. Callers pick the light or dark val by theme and read the role they need. Because it is a
 * data class, copy can make a variant that overrides single roles.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * Otto's illustration color tokens
 * */

data class OttoIllustrationColors(
    val magneticOutline: Color,
    val magneticFill: Color,
    val magneticShadow: Color,

    val lilacOutline: Color,
    val lilacFill: Color,
    val lilacShadow: Color,

    val turmericOutline: Color,
    val turmericFill: Color,
    val turmericShadow: Color,

    val mintOutline: Color,
    val mintFill: Color,
    val mintShadow: Color,

    val salmonOutline: Color,
    val salmonFill: Color,
    val salmonShadow: Color,

    val defaultOutline: Color,
    val defaultFill: Color,
    val defaultShadow: Color
)

/**
 * Every tone shares one outline and the white fill here, so tones differ only by shadow; magnetic,
 * lilac and default resolve to the same three colors.
 */
val LightOttoIllustrationColors = OttoIllustrationColors(
    magneticOutline = OttoColorPalette.primaryBlue500,
    magneticFill = OttoColorPalette.greysWhite,
    magneticShadow = OttoColorPalette.primaryBlue300,

    lilacOutline = OttoColorPalette.primaryBlue500,
    lilacFill = OttoColorPalette.greysWhite,
    lilacShadow = OttoColorPalette.primaryBlue300,

    turmericOutline = OttoColorPalette.primaryBlue500,
    turmericFill = OttoColorPalette.greysWhite,
    turmericShadow = OttoColorPalette.yellow300,

    mintOutline = OttoColorPalette.primaryBlue500,
    mintFill = OttoColorPalette.greysWhite,
    mintShadow = OttoColorPalette.success300,

    salmonOutline = OttoColorPalette.primaryBlue500,
    salmonFill = OttoColorPalette.greysWhite,
    salmonShadow = OttoColorPalette.red300,

    defaultOutline = OttoColorPalette.primaryBlue500,
    defaultFill = OttoColorPalette.greysWhite,
    defaultShadow = OttoColorPalette.primaryBlue300
)

/**
 * Each tone uses its own palette family at steps 600, 100 and 500 for outline, fill and shadow;
 * magnetic, lilac and default share the altBlue family.
 */
val DarkOttoIllustrationColors = OttoIllustrationColors(
    magneticOutline = OttoColorPalette.altBlue600,
    magneticFill = OttoColorPalette.altBlue100,
    magneticShadow = OttoColorPalette.altBlue500,

    lilacOutline = OttoColorPalette.altBlue600,
    lilacFill = OttoColorPalette.altBlue100,
    lilacShadow = OttoColorPalette.altBlue500,

    turmericOutline = OttoColorPalette.altGold600,
    turmericFill = OttoColorPalette.altGold100,
    turmericShadow = OttoColorPalette.altGold500,

    mintOutline = OttoColorPalette.altGreen600,
    mintFill = OttoColorPalette.altGreen100,
    mintShadow = OttoColorPalette.altGreen500,

    salmonOutline = OttoColorPalette.altRed600,
    salmonFill = OttoColorPalette.altRed100,
    salmonShadow = OttoColorPalette.altRed500,

    defaultOutline = OttoColorPalette.altBlue600,
    defaultFill = OttoColorPalette.altBlue100,
    defaultShadow = OttoColorPalette.altBlue500
)
