/*
 * Holds one text color for each semantic role, from default body text through placeholder text,
 * with copy able to change a single role.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoTextColors(
    val default: Color,
    val secondary: Color,
    val highlight: Color,
    val action: Color,
    val info: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val inverted: Color,
    val disabled: Color,
    val placeholder: Color
)
