package com.zalsavel.ui.compose.util

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * This many pixels in dp at the current density.
 */
@Composable
fun Int.pxToDp(): Dp = with(LocalDensity.current) { this@pxToDp.toDp() }

/**
 * True on a large screen (smallest width of 600dp or more).
 */
@Composable
fun rememberIsTablet(): Boolean {
    val configuration = LocalConfiguration.current
    return remember(configuration) {
        configuration.smallestScreenWidthDp >= 600 ||
            configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}

/**
 * Plays the animated vector drawable animRes once it is shown, from the start again each time it ends
 * when animationRepeatable.
 */
@Composable
fun AnimatedVectorDrawable(modifier: Modifier = Modifier, animationRepeatable: Boolean, @DrawableRes animRes: Int) {
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                val avd = AnimatedVectorDrawableCompat.create(context, animRes)
                if (avd != null && animationRepeatable) {
                    avd.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                        override fun onAnimationEnd(drawable: Drawable) {
                            if (Build.VERSION.SDK_INT >= 25) avd.start() else post { avd.start() }
                        }
                    })
                }
                setImageDrawable(avd)
                avd?.start()
            }
        },
        modifier = modifier,
    )
}
