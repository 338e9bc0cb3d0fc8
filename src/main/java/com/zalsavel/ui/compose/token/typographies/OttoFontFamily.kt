package com.zalsavel.ui.compose.token.typographies

import androidx.compose.ui.text.font.FontFamily

/**
 * The brand font families. The brand font files are not shipped with this build, so each family is
 * the platform sans serif (the weight goes with each text style).
 */
object OttoFontFamily {
    val paypal_open_medium: FontFamily = FontFamily.SansSerif
}
