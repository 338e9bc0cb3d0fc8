/*
 * Holds the four progress colors, a track and an indicator, each with an inverted variant.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoProgressColors(
    val track: Color,
    val trackInverted: Color,
    val indicator: Color,
    val indicatorInverted: Color
)
