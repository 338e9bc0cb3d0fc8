/*
 * Styles the shared select control as a checkbox. At construction it sets a checkbox background
 * selector on selectControlBackground and an animated indicator drawable on
 * selectControlIndicator, both inherited from SelectControlComponent.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.internallibgenerator.R

open class CheckboxComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr), Checkable {
    /**
     * AnimatedVectorDrawableCompat.create can return null, in which case the indicator image is
     * left empty.
     */
    private val indicatorAnimatedVectorDrawable: AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(
            context,
            R.drawable.anim_checkbox_indicator
        )

    init {
        selectControlBackground.background =
            ContextCompat.getDrawable(context, R.drawable.checkbox_background_selector)
        selectControlIndicator.setImageDrawable(indicatorAnimatedVectorDrawable)
    }
}
