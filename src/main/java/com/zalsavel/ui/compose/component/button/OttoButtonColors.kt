/*
 * Holds one button look: background, border and content colours, plus a 1 dp border in the border
 * colour.
 */
package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

data class OttoButtonColors(
    val backgroundColor: Color,
    val borderColor: Color,
    val contentColor: Color,
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, while copy() rebuilds it from
     * the new borderColor.
     */
    val borderStroke: BorderStroke = BorderStroke(1.dp, borderColor)
}
