package com.torlatro.sdk.feature.cardreader.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor

/**
 * The spinner of the on-reader pages: an endless progress circle in the contrast theme's drawable
 * tint (contrast_drawable_tint), so it follows the high contrast mode the customer picked.
 */
class ContrastSpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ProgressBar(context, attrs, android.R.attr.progressBarStyleLarge) {

    init {
        isIndeterminate = true
        context.theme.obtainColor(R.attr.contrast_drawable_tint, 0).takeIf { it != 0 }?.let {
            indeterminateTintList = ColorStateList.valueOf(it)
        }
    }
}
