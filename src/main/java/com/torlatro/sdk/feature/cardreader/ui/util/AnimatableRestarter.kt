package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

/**
 * Loops [animatable]: each time it ends it starts again, posted on [view] so that a view no
 * longer attached stops the loop.
 */
internal class AnimatableRestarter(
    private val view: View,
    private val animatable: Animatable,
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        view.post { if (view.isAttachedToWindow) animatable.start() }
    }
}
