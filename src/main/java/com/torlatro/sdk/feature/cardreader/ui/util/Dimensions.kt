package com.torlatro.sdk.feature.cardreader.ui.util

import android.content.Context
import android.util.TypedValue

/** A size in scaled pixels (sp) as pixels for the context's display and font scale. */
fun spToPx(sp: Number, context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics)
