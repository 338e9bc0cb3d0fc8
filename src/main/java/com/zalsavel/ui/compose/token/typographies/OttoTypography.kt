/*
 * Builds a theme's text styles from its text colours through one local helper that fixes the font
 * family and varies size, line height, weight and colour. Styles flagged secondary take
 * colors.secondary and the rest colors.default.
 */
package com.zalsavel.ui.compose.token.typographies

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.zalsavel.ui.compose.token.colors.OttoTextColors

/**
 * The text styles of a theme: default text colour, secondary ones in the secondary colour.
 */
internal fun ottoTypography(colors: OttoTextColors): OttoThemeTypography {
    // Weight is only Bold or Normal; style(17.sp, 24.sp, secondary = true) yields
    // regularSecondary, which SubTitle and the loader Label centre.
    fun style(size: TextUnit, line: TextUnit, bold: Boolean = false, secondary: Boolean = false) = TextStyle(
        color = if (secondary) colors.secondary else colors.default,
        fontFamily = OttoFontFamily.paypal_open_medium,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontSize = size,
        lineHeight = line,
    )
    // materialDefaultTypography is Material's defaults, not derived from the styles below.
    return OttoThemeTypography(
        materialDefaultTypography = Typography(),
        huge = style(40.sp, 48.sp, bold = true),
        title1 = style(28.sp, 36.sp, bold = true),
        title2 = style(22.sp, 28.sp, bold = true),
        large = style(20.sp, 28.sp),
        largeBold = style(20.sp, 28.sp, bold = true),
        largeSecondaryBold = style(20.sp, 28.sp, bold = true, secondary = true),
        regular = style(17.sp, 24.sp),
        regularBold = style(17.sp, 24.sp, bold = true),
        regularSecondary = style(17.sp, 24.sp, secondary = true),
        small = style(15.sp, 20.sp),
        smallBold = style(15.sp, 20.sp, bold = true),
        smallSecondary = style(15.sp, 20.sp, secondary = true),
        mini = style(13.sp, 16.sp),
        numbersSmall = style(20.sp, 24.sp, bold = true),
        numbersRegular = style(32.sp, 40.sp, bold = true),
        numbersLarge = style(48.sp, 56.sp, bold = true),
        amountNumber = style(64.sp, 72.sp, bold = true),
    )
}
