package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

/** Smallest touch target that accessibility guidelines ask for. */
private const val MIN_TOUCH_TARGET_DP = 48

/**
 * A view holds one touch delegate; this one passes each touch on to several, so [view] can widen
 * the touch areas of several of its children. A touch goes to every delegate (each gets its own
 * copy, as a delegate moves the event onto its view) and counts as handled if one took it.
 */
class TouchDelegateComposite(
    view: View,
    private vararg val delegates: TouchDelegate,
) : TouchDelegate(Rect(), view) {

    override fun onTouchEvent(event: MotionEvent): Boolean = delegates.fold(false) { handled, delegate ->
        val copy = MotionEvent.obtain(event)
        val taken = delegate.onTouchEvent(copy)
        copy.recycle()
        taken || handled
    }
}

/**
 * A touch delegate that grows this view's touch area, centred on it, to at least 48 x 48 dp. Its
 * bounds are in the parent's coordinates, so it belongs on the parent (laid out: call it once the
 * view has its bounds).
 */
fun View.accessibleTouchDelegate(): TouchDelegate {
    val minSize = (MIN_TOUCH_TARGET_DP * resources.displayMetrics.density).toInt()
    val bounds = Rect().also { getHitRect(it) }
    bounds.inset(
        -(minSize - bounds.width()).coerceAtLeast(0) / 2,
        -(minSize - bounds.height()).coerceAtLeast(0) / 2,
    )
    return TouchDelegate(bounds, this)
}

@JvmName("accessibleTouchDelegateOf")
fun accessibleTouchDelegate(view: View): TouchDelegate = view.accessibleTouchDelegate()
