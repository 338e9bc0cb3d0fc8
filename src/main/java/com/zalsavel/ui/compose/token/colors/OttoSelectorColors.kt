/*
 * Holds selector colors keyed by state (idle, selected, unselected, error, disabled) and by
 * interaction (default, hover, pressed); copy can replace a single slot.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoSelectorColors(
    val idleDefault: Color,
    val idleHover: Color,
    val selectedDefault: Color,
    val selectedHover: Color,
    val selectedPressed: Color,
    val unSelectedDefault: Color,
    val unSelectedHover: Color,
    val disabled: Color,
    val errorDefault: Color,
    val errorHover: Color,
    val errorPressed: Color
)
