package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Shows the animated vector [drawableRes] in [imageView] and plays it in a loop: each run that
 * ends starts again (see [AnimatableRestarter]) until [stop].
 */
class RepeatableAnimatedVectorDrawable(
    private val imageView: ImageView,
    @DrawableRes drawableRes: Int,
) : Animatable {

    private val drawable: AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(imageView.context, drawableRes)?.also { imageView.setImageDrawable(it) }

    override fun start() {
        drawable?.run {
            clearAnimationCallbacks()
            registerAnimationCallback(AnimatableRestarter(imageView, this))
            start()
        }
    }

    /** Drops the loop first, so the stopped run does not start again. */
    override fun stop() {
        drawable?.run {
            clearAnimationCallbacks()
            stop()
        }
    }

    override fun isRunning(): Boolean = drawable?.isRunning == true
}
