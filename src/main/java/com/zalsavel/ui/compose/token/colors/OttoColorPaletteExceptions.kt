/*
 * Collects one-off colors that sit outside the role sets in one internal object read by property
 * name. Some are fixed ARGB literals and others point at palette entries.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

internal object OttoColorPaletteExceptions {
    val navigation_menu_unselected_item = Color(0xFF949BB1)
    val user_header_background = OttoColorPalette.magnetic90

    val light_status_bar = Color(0x56000000)

    val shadowError = Color(0xFFFAC8C0)
    val shadowInfo = Color(0xFFBDCDF0)

    val navigationHeaderBackground = Color(0xFF001435)
    val navigationHeaderSubText = OttoColorPalette.primaryBlue200
    val navigationMenuIconAction = OttoColorPalette.primaryBlue200
    /**
     * navigationMenuTextDefault uses the same literal, so editing one of the two leaves the other
     * as it is.
     */
    val navigationMenuIconDefault = Color(0x80FFFFFF)
    val navigationMenuTextAction = OttoColorPalette.greysWhite
    val navigationMenuTextDefault = Color(0x80FFFFFF)
    val navigationMenuDivider = Color(0xFF545D68)
    /**
     * This is the same palette entry as LightOttoBackgroundColors.menu but a separate reference,
     * so change both to keep them matched.
     */
    val navigationMenuBackground = OttoColorPalette.primaryBlue600

    val baseOutlinePaypal = OttoColorPalette.baseOutline
}
