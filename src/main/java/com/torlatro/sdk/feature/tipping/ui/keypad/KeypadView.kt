/*
 * Builds a three-column grid of Buttons added in order: 1-9 fill three rows, then the mode key, 0
 * and the action key make the fourth. Each button's lambda makes a Key on click and hands it to
 * keyPadPressListener, if one is set. The mode and action keys start blank and disabled until
 * setKeypadMode or setAction give them a label.
 */
package com.torlatro.sdk.feature.tipping.ui.keypad

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.GridLayout
import com.torlatro.sdk.feature.tipping.core.KeyPadType

/**
 * A numeric keypad: digits 1-9 and 0, with an optional "00" key left of the 0 ([Mode]) and an
 * optional back key right of it ([Action]). Each press reaches [keyPadPressListener] as a [Key].
 */
class KeypadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GridLayout(context, attrs, defStyleAttr) {

    enum class Mode { NONE, DOUBLE_ZERO }

    enum class Action { NONE, BACK }

    /** A pressed key: its kind and, for a digit, its value. */
    class Key(val type: KeyPadType, val value: Int?)

    /**
     * Renamed so the generated Java setter does not clash with setKeyPadPressListener below.
     */
    @set:JvmName("updateKeyPadPressListener")
    var keyPadPressListener: ((Key) -> Unit)? = null

    /**
     * Renamed for the same clash with setAction below.
     */
    @set:JvmName("updateAction")
    var action: Action = Action.NONE
        set(value) {
            field = value
            actionKey.text = if (value == Action.BACK) BACK_LABEL else ""
            actionKey.isEnabled = value != Action.NONE
        }

    private var mode = Mode.NONE
    /**
     * Declared before init, which adds both keys and calls the setters that change them.
     */
    private val modeKey = key("") { Key(KeyPadType.DOUBLE_ZERO, null) }
    private val actionKey = key("") { Key(KeyPadType.BACK, null) }

    init {
        columnCount = 3
        (1..9).forEach { digit -> addView(key(digit.toString()) { Key(KeyPadType.RAW, digit) }) }
        addView(modeKey)
        addView(key("0") { Key(KeyPadType.RAW, 0) })
        addView(actionKey)
        setKeypadMode(Mode.NONE)
        // Goes through the setter, which blanks and disables the action key; the initial field
        // value alone would not.
        action = Action.NONE
    }

    fun setKeypadMode(mode: Mode) {
        this.mode = mode
        modeKey.text = if (mode == Mode.DOUBLE_ZERO) "00" else ""
        modeKey.isEnabled = mode != Mode.NONE
    }

    fun setAction(action: Action) {
        this.action = action
    }

    fun setKeyPadPressListener(listener: (Key) -> Unit) {
        keyPadPressListener = listener
    }

    private fun key(label: String, press: () -> Key) = Button(context).apply {
        text = label
        // A weight of 1 in each direction makes every key take an equal share of the grid.
        layoutParams = LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f))
        setOnClickListener { keyPadPressListener?.invoke(press()) }
    }

    private companion object {
        const val BACK_LABEL = "\u232B"
    }
}
