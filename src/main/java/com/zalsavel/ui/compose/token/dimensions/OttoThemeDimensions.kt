/*
 * Holds the theme's spacing, elevation, icon, stroke and font sizes as one immutable data class
 * with a shared default instance. A caller can override any value through the constructor or
 * copy(). The divider height is the only value worked out when it is read, and the preview wraps
 * empty content in OttoTheme.
 */
package com.zalsavel.ui.compose.token.dimensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.util.pxToDp

/**
 * Each gridNx is N times 8 dp, and the p5 steps add half a step: grid2p5x = 2.5 × 8 = 20 dp, and
 * grid0p5x = 4 dp.
 */
data class OttoThemeDimensions(
    val grid1x: Dp = 8.dp,
    val grid2x: Dp = 16.dp,
    val grid3x: Dp = 24.dp,
    val grid4x: Dp = 32.dp,
    val grid5x: Dp = 40.dp,
    val grid6x: Dp = 48.dp,
    val grid7x: Dp = 56.dp,
    val grid8x: Dp = 64.dp,
    val grid9x: Dp = 72.dp,
    val grid10x: Dp = 80.dp,
    val grid11x: Dp = 88.dp,
    val grid12x: Dp = 96.dp,
    val grid13x: Dp = 104.dp,
    val grid14x: Dp = 112.dp,
    val grid15x: Dp = 120.dp,
    val grid16x: Dp = 128.dp,
    val grid17x: Dp = 136.dp,
    val grid18x: Dp = 144.dp,
    val grid19x: Dp = 152.dp,
    val grid20x: Dp = 160.dp,
    val grid21x: Dp = 168.dp,
    val grid22x: Dp = 176.dp,
    val grid23x: Dp = 184.dp,
    val grid24x: Dp = 192.dp,
    val grid0p5x: Dp = 4.dp,
    val grid1p5x: Dp = 12.dp,
    val grid2p5x: Dp = 20.dp,
    val grid3p5x: Dp = 28.dp,
    val grid4p5x: Dp = 36.dp,
    val grid6p5x: Dp = 52.dp,
    val dropShadowElevationLevel1: Dp = 2.dp,
    val dropShadowElevationLevel2: Dp = 4.dp,
    val dropShadowElevationLevel3: Dp = 4.5.dp,
    val dropShadowElevationLevel4: Dp = 7.5.dp,
    val iconSizeExtraSmall: Dp = 16.dp,
    val iconSizeSmall: Dp = 20.dp,
    val iconSizeMedium: Dp = 24.dp,
    val iconSizeLarge: Dp = 48.dp,
    val iconSizeExtraLarge: Dp = 96.dp,
    val interactiveStrokeWidth: Dp = 0.5.dp,
    val fontSizeMedium: TextUnit = 17.sp,
    val fontSizeSmall: TextUnit = 15.sp
) {
    val defaultDividerHeight: Dp
        @Composable get() = 1.pxToDp()
}

/**
 * Default instance built with every constructor default.
 */
val OttoThemeDimension = OttoThemeDimensions()

@Preview
@Composable
fun OttoDimensionPreview() {
    OttoTheme {
    }
}
