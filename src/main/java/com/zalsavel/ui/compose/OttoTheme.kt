/*
 * Provides the Otto design tokens to Compose through composition locals and exposes them through
 * the OttoTheme object. The OttoTheme function picks a colour set and builds typography from its
 * text colours. It provides both, along with the content colour, and the object's getters read the
 * nearest provided values. Dimensions are never provided here, so they always come from the
 * local's default.
 */
package com.zalsavel.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import com.zalsavel.ui.compose.token.colors.DarkOttoThemeColors
import com.zalsavel.ui.compose.token.colors.LightOttoThemeColors
import com.zalsavel.ui.compose.token.colors.LightPPUIOttoThemeColors
import com.zalsavel.ui.compose.token.colors.OttoThemeColors
import com.zalsavel.ui.compose.token.dimensions.OttoThemeDimension
import com.zalsavel.ui.compose.token.dimensions.OttoThemeDimensions
import com.zalsavel.ui.compose.token.typographies.OttoThemeTypography
import com.zalsavel.ui.compose.token.typographies.ottoTypography

/**
 * Static locals: a change recomposes everything under the provider instead of tracking individual
 * readers, which suits values that rarely change.
 */
private val LocalOttoColors = staticCompositionLocalOf { LightOttoThemeColors }
private val LocalOttoTypography = staticCompositionLocalOf { ottoTypography(LightOttoThemeColors.textColors) }
private val LocalOttoDimensions = staticCompositionLocalOf { OttoThemeDimension }

/**
 * Gives its content the Otto colours (dark when the system is dark; the light set on the legacy or the
 * PPUI palette), dimensions and typography, and the default text style.
 */
@Composable
fun OttoTheme(useLegacyColorPalette: Boolean = false, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val colors = when {
        // Dark takes precedence: in dark mode useLegacyColorPalette has no effect.
        dark -> DarkOttoThemeColors
        useLegacyColorPalette -> LightOttoThemeColors
        else -> LightPPUIOttoThemeColors
    }
    // Rebuilt only when the colour set changes, for example when the system switches to dark.
    val typography = remember(colors) { ottoTypography(colors.textColors) }
    CompositionLocalProvider(
        LocalOttoColors provides colors,
        LocalOttoTypography provides typography,
        LocalContentColor provides colors.textColors.default,
    ) {
        // regular is merged into the current text style and becomes the default for Text inside
        // content.
        ProvideTextStyle(typography.regular, content)
    }
}

/**
 * The values of the nearest OttoTheme (the light defaults outside one).
 */
object OttoTheme {
    val colors: OttoThemeColors
        @Composable @ReadOnlyComposable get() = LocalOttoColors.current
    val typography: OttoThemeTypography
        @Composable @ReadOnlyComposable get() = LocalOttoTypography.current
    val dimensions: OttoThemeDimensions
        @Composable @ReadOnlyComposable get() = LocalOttoDimensions.current
}
