/*
 * Defines three button sizes, each fixing a minimum height, text size and line height that shrink
 * from DEFAULT to COMPACT.
 */
package com.zalsavel.ui.compose.component.button

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Enum representing the different sizes for Otto Buttons.
 */
enum class OttoButtonTypes(
    val minHeight: Dp,
    val textSize: TextUnit,
    val lineHeight: TextUnit
) {
    DEFAULT(
        minHeight = 56.dp,
        textSize = 20.sp,
        lineHeight = 24.sp,
    ),
    SMALL(
        minHeight = 48.dp,
        textSize = 17.sp,
        lineHeight = 24.sp,
    ),
    /**
     * COMPACT is the only size whose lineHeight drops below 24.sp, to 20.sp.
     */
    COMPACT(
        minHeight = 40.dp,
        textSize = 14.sp,
        lineHeight = 20.sp,
    ),
}
