package com.zalsavel.ui.compose.token.colors

/**
 * Every colour token group of one theme, as OttoTheme.colors gives it.
 */
data class OttoThemeColors(
    val backgroundColors: OttoBackgroundColors,
    val actionColors: OttoActionColors,
    val textColors: OttoTextColors,
    val iconColors: OttoIconColors,
    val borderColors: OttoBorderColors,
    val brandColors: OttoBrandColors,
    val badgeColors: OttoBadgeColors,
    val illustrationColors: OttoIllustrationColors,
    val listColors: OttoListColors,
    val notificationBadgeColors: OttoNotificationBadgeColors,
    val progressColors: OttoProgressColors,
    val selectorColors: OttoSelectorColors,
)

internal val LightOttoThemeColors = OttoThemeColors(
    LightOttoBackgroundColors, LightOttoActionColors, LightOttoTextColors, LightOttoIconColors,
    LightOttoBorderColors, LightOttoBrandColors, LightOttoBadgeColors, LightOttoIllustrationColors,
    LightOttoListColors, LightOttoNotificationBadgeColors, LightOttoProgressColors, LightOttoSelectorColors,
)

internal val DarkOttoThemeColors = OttoThemeColors(
    DarkOttoBackgroundColors, DarkOttoActionColors, DarkOttoTextColors, DarkOttoIconColors,
    DarkOttoBorderColors, DarkOttoBrandColors, DarkOttoBadgeColors, DarkOttoIllustrationColors,
    DarkOttoListColors, DarkOttoNotificationBadgeColors, DarkOttoProgressColors, DarkOttoSelectorColors,
)

/**
 * The light set on the newer PPUI palette: the primary action and the selected list row take its
 * colours; the legacy palette keeps LightOttoThemeColors as it is.
 */
internal val LightPPUIOttoThemeColors = LightOttoThemeColors.copy(
    actionColors = LightOttoActionColors.copy(
        primaryBackgroundDefault = PPUIColorPalette.primaryBlue500,
        primaryBorderDefault = PPUIColorPalette.primaryBlue500,
        primaryBackgroundHover = PPUIColorPalette.primaryBlue600,
        primaryBorderHover = PPUIColorPalette.primaryBlue600,
    ),
    listColors = LightOttoListColors.copy(selected = PPUIColorPalette.baseOutline),
)
