package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.ui.R
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.OttoAmount

/*
 * Theme lookups and styling shared by the tipping and payment screens, which switch to a high
 * contrast theme (one that sets contrast_is_high) for the accessibility modes.
 */

fun Resources.Theme.obtainColor(@AttrRes attr: Int, default: Int): Int =
    TypedValue().takeIf { resolveAttribute(attr, it, true) }?.data ?: default

@JvmName("obtainThemeColor")
fun obtainColor(theme: Resources.Theme, @AttrRes attr: Int, default: Int): Int = theme.obtainColor(attr, default)

fun Resources.Theme.obtainBoolean(@AttrRes attr: Int, default: Boolean): Boolean =
    TypedValue().takeIf { resolveAttribute(attr, it, true) && it.type == TypedValue.TYPE_INT_BOOLEAN }
        ?.let { it.data != 0 } ?: default

/** The resource (a style, a drawable...) the attribute points at, or null when the theme lacks it. */
fun Resources.Theme.obtainResourceId(@AttrRes attr: Int): Int? =
    TypedValue().takeIf { resolveAttribute(attr, it, true) }?.resourceId?.takeIf { it != 0 }

@JvmName("obtainThemeResourceId")
fun obtainResourceId(theme: Resources.Theme, @AttrRes attr: Int): Int? = theme.obtainResourceId(attr)

fun Resources.Theme.isHighContrast(): Boolean = obtainBoolean(R.attr.contrast_is_high, false)

@get:JvmName("isHighContrastTheme")
val Resources.Theme.isHighContrast: Boolean get() = isHighContrast()

@JvmName("isThemeHighContrast")
fun isHighContrast(theme: Resources.Theme): Boolean = theme.isHighContrast()

/** Speech mode shows the reader's contrast colours too. */
fun AccessibilityMode.isHighContrast(): Boolean =
    this is AccessibilityMode.HighContrast || this is AccessibilityMode.SpeechMode

fun isSpeechMode(mode: AccessibilityModeType?): Boolean = mode == AccessibilityModeType.Speech

fun toFormattedString(amount: OttoAmount): CharSequence = amount.toString()

/** Styles the amount and its currency symbol with [style] on a high contrast theme. */
fun OttoTotalAmountComponent.applyTheme(isHighContrast: Boolean, @StyleRes style: Int) =
    applyTheme(this, isHighContrast, style, style)

fun applyTheme(
    totalAmountComponent: OttoTotalAmountComponent,
    isHighContrast: Boolean,
    @StyleRes totalAmountOttoComponentStyle: Int,
    @StyleRes totalAmountCurrencyOttoComponentStyle: Int
) {
    if (!isHighContrast) return
    TextViewCompat.setTextAppearance(totalAmountComponent.amountView, totalAmountOttoComponentStyle)
    TextViewCompat.setTextAppearance(totalAmountComponent.currencySymbolView, totalAmountCurrencyOttoComponentStyle)
}
