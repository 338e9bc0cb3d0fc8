/*
 * Keeps a row's checked flag in a field and turns each change into three effects. These are the
 * indicator's visibility, a refreshed drawable state carrying state_checked for the row's
 * drawables, and calls to the registered listeners. Clicks go through performClick to toggle. The
 * android:checked and scc_hintText attributes are applied once in init, after the child views are
 * found.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

/**
 * A checkable row: the control (a background and an indicator drawn over it) and a hint text.
 * Subclasses give the control its look; a click toggles it and every change reaches the
 * OnCheckedChangeListeners.
 */
open class SelectControlComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), Checkable {
    private var checked = false
    private val listeners = mutableListOf<OnCheckedChangeListener>()

    val selectControlBackground: View
    val selectControlIndicator: ImageView
    private val hintTextView: TextView

    init {
        inflate(context, R.layout.component_select_control, this)
        selectControlBackground = findViewById(R.id.select_control_background)
        selectControlIndicator = findViewById(R.id.select_control_indicator)
        hintTextView = findViewById(R.id.select_control_hint)
        // Lets the whole row take taps and focus, so taps reach performClick.
        isClickable = true
        isFocusable = true
        context.obtainStyledAttributes(attrs, R.styleable.SelectControlComponent).apply {
            try {
                setHintText(getString(R.styleable.SelectControlComponent_scc_hintText))
                // Listeners are still empty here, and a false value matches the initial field, so
                // nothing is dispatched.
                isChecked = getBoolean(R.styleable.SelectControlComponent_android_checked, false)
            } finally {
                recycle()
            }
        }
    }

    fun setHintText(text: String?) {
        hintTextView.text = text
        // Hidden for null and for the empty string alike.
        hintTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // Setting the same value does nothing: no redraw, no animation restart and no callbacks.
        if (this.checked == checked) return
        this.checked = checked
        // INVISIBLE rather than GONE keeps the control the same size when unchecked.
        selectControlIndicator.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        if (checked) (selectControlIndicator.drawable as? Animatable)?.start()
        refreshDrawableState()
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // called.
        listeners.toList().forEach { it.onCheckedChanged(this, checked) }
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun performClick(): Boolean {
        // Toggles before super.performClick, so an OnClickListener already sees the new state.
        toggle()
        return super.performClick()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot for state_checked, which mergeDrawableStates writes into.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        return state
    }

    fun addOnCheckChangeListener(listener: OnCheckedChangeListener) {
        listeners.add(listener)
    }

    fun removeOnCheckChangeListener(listener: OnCheckedChangeListener) {
        listeners.remove(listener)
    }

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(button: View, isChecked: Boolean)
    }
}
