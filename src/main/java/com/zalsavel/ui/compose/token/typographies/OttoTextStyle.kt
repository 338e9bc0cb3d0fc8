/*
 * Measures how tall a line of text is for a font resource at a given size, in whole pixels, and
 * turns pixel spacing into sp. The composable reads density and context from the composition,
 * loads the font and converts sp to px before asking an Android Paint for line spacing.
 */
package com.zalsavel.ui.compose.token.typographies

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat

private fun Typeface.defaultLineHeight(textSize: Float): Int {
    val paint = Paint()
    paint.typeface = this
    paint.textSize = textSize
    // Paint returns the font's recommended line spacing rounded to an int, so the result is in
    // pixels.
    return paint.getFontMetricsInt(null)
}

@Composable
private fun defaultLineHeight(fontRes: Int, textSize: TextUnit): Int {
    val density = LocalDensity.current
    val context = LocalContext.current
    val font = ResourcesCompat.getFont(context, fontRes)
    // If the resource cannot be loaded as a font, the non-null assertion throws here.
    return font!!.defaultLineHeight(with(density) { textSize.toPx() })
}

// Adds a pixel amount to a size given in sp and converts the sum back to sp.
@Composable
fun plusSpacingSp(extraPx: Int, sizeSp: Float): TextUnit = with(LocalDensity.current) {
    (extraPx + sizeSp.sp.toPx()).toSp()
}

internal fun getFontFamily(ppuiFontFamily: FontFamily) = ppuiFontFamily

internal fun getFontFamilyResource(ppuiFontFamilyRes: Int) = ppuiFontFamilyRes
