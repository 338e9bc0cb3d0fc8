/*
 * Groups the text styles of one theme, alongside a Material Typography, into a single value.
 */
package com.zalsavel.ui.compose.token.typographies

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle

/**
 * Only materialDefaultTypography is a var, so it can be reassigned on an existing instance, while
 * every named style stays fixed unless a copy is made.
 */
data class OttoThemeTypography(
    var materialDefaultTypography: Typography,
    val huge: TextStyle,
    val title1: TextStyle,
    val title2: TextStyle,
    val large: TextStyle,
    val largeBold: TextStyle,
    val largeSecondaryBold: TextStyle,
    val regular: TextStyle,
    val regularBold: TextStyle,
    val regularSecondary: TextStyle,
    val small: TextStyle,
    val smallBold: TextStyle,
    val smallSecondary: TextStyle,
    val mini: TextStyle,
    val numbersSmall: TextStyle,
    val numbersRegular: TextStyle,
    val numbersLarge: TextStyle,
    val amountNumber: TextStyle
)
