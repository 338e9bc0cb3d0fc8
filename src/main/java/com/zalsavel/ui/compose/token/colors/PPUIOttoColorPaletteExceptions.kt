/*
 * Collects colors that sit outside the main palettes. Some are fixed ARGB literals, and others are
 * taken from OttoColorPalette or PPUIColorPalette so that they change when those palettes change.
 * The navigation menu values pair a stronger action tone with a half-transparent white default
 * tone.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

object PPUIOttoColorPaletteExceptions {

    val navigation_menu_unselected_item = Color(0xFF949BB1)
    val user_header_background = OttoColorPalette.magnetic90
    /**
     * The alpha byte 0x56 is 86 of 255, so this draws black at about 34% opacity.
     */
    val light_status_bar = Color(0x56000000)
    val shadowError = Color(0xFFFAC8C0)
    val shadowInfo = Color(0xFFBDCDF0)

    // Navigation Menu Item
    val navigationHeaderBackground = Color(0xFF001435)
    val navigationHeaderSubText = PPUIColorPalette.primaryBlue200

    val navigationMenuIconAction = PPUIColorPalette.primaryBlue200
    val navigationMenuIconDefault = Color(0x80FFFFFF)

    val navigationMenuTextAction = PPUIColorPalette.greysWhite
    val navigationMenuTextDefault = Color(0x80FFFFFF)

    val navigationMenuDivider = Color(0xFF545D68)
    val navigationMenuBackground = PPUIColorPalette.primaryBlue600
    val baseOutlinePaypal = PPUIColorPalette.baseOutline
}
