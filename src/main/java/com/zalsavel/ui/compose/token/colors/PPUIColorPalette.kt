package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * The newer PPUI palette, the default of OttoTheme (useLegacyColorPalette = false): only the colours
 * that differ from the legacy OttoColorPalette or that tokens take from it.
 */
object PPUIColorPalette {
    val greysWhite = Color(0xFFFFFFFF)
    val baseOutline = Color(0xFFE6E0D9)
    val primaryBlue200 = Color(0xFFB9EFFF)
    val primaryBlue600 = Color(0xFF003087)
    val primaryBlue500 = Color(0xFF0070E0)
}
