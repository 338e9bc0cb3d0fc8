/*
 * Gives the select-control row a switch look and lets callers enable or disable it together with
 * its background view.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.torlatro.internallibgenerator.R

/** An on/off switch; a disabled switch keeps its state and takes no clicks. */
open class SwitchComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr) {

    var isSwitchEnabled: Boolean
        get() = isEnabled
        /**
         * The JVM name avoids a clash with the setSwitchEnabled function, which has the same
         * signature.
         */
        @JvmName("updateSwitchEnabled") set(value) = setSwitchEnabled(value)

    init {
        selectControlBackground.background = ContextCompat.getDrawable(context, R.drawable.switch_background_selector)
        selectControlIndicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.switch_thumb))
    }

    fun setSwitchEnabled(enabled: Boolean) {
        isEnabled = enabled
        // The background view gets the flag as well, so a state-dependent background can show the
        // disabled look.
        selectControlBackground.isEnabled = enabled
    }
}
