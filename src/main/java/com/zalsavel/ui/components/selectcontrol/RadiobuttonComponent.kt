/*
 * Styles the shared select control as a radio button with its own background selector and animated
 * indicator, and keeps a click from going through once it is checked.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.internallibgenerator.R

open class RadiobuttonComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr), Checkable {
    private val indicatorAnimatedVectorDrawable: AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(
            context,
            R.drawable.anim_radiobutton_indicator
        )

    init {
        selectControlBackground.background =
            ContextCompat.getDrawable(context, R.drawable.radiobutton_background_selector)
        selectControlIndicator.setImageDrawable(indicatorAnimatedVectorDrawable)
    }

    /**
     * A click on a checked button returns true without calling super.performClick, so nothing that
     * call would trigger runs; an unchecked button clicks normally.
     */
    override fun performClick(): Boolean {
        if (!isChecked) {
            return super.performClick()
        }
        return true
    }
}
