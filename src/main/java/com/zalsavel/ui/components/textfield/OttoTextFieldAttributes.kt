/*
 * Turns the OttoTextField XML attributes into typed fields for the text field view. When absent,
 * flags default to false, texts and icon descriptions to null, icon resource ids to 0 and
 * inputType to plain text. tf_state is mapped to an OttoTextFieldState by its position. Every
 * field is assigned inside the one try block, so a failed read throws from the constructor and no
 * partly filled object exists.
 */
package com.zalsavel.ui.components.textfield

import android.content.res.TypedArray
import android.text.InputType
import com.torlatro.internallibgenerator.R

/**
 * Reads the OttoTextField styleable once and recycles the array, so attributes must not be read
 * after construction.
 */
class OttoTextFieldAttributes(attributes: TypedArray) {
    val isSmall: Boolean
    val textFieldState: OttoTextFieldState
    val leftIconDescription: String?
    val rightIconDescription: String?
    val clearIconDescription: String?
    val showPasswordIconDescription: String?
    val hidePasswordIconDescription: String?
    val tfcContentDescription: String?
    val sensitiveData: Boolean
    val sandboxMode: Boolean
    val inputType: Int
    val hintText: String?
    val enableClearButton: Boolean
    val disabled: Boolean
    val requestFocus: Boolean
    val leftIconResId: Int
    /**
     * rightIconResId is the only field that can be reassigned after construction.
     */
    var rightIconResId: Int
    val helperText: String?
    val textValue: String?
    val placeHolderText: String?

    init {
        try {
            attributes.apply {
                isSmall = getBoolean(R.styleable.OttoTextField_tf_useSmall, false)
                // By position: 2 gives ERROR, and negative values or values past DISABLED give
                // DEFAULT.
                textFieldState = OttoTextFieldState.findByValue(getInt(R.styleable.OttoTextField_tf_state, 0))
                leftIconDescription = getString(R.styleable.OttoTextField_tf_leftIconContentDescription)
                rightIconDescription = getString(R.styleable.OttoTextField_tf_rightIconContentDescription)
                clearIconDescription = getString(R.styleable.OttoTextField_tf_clearIconContentDescription)
                showPasswordIconDescription = getString(R.styleable.OttoTextField_tf_showPasswordIconContentDescription)
                hidePasswordIconDescription = getString(R.styleable.OttoTextField_tf_hidePasswordIconContentDescription)
                tfcContentDescription = getString(R.styleable.OttoTextField_tf_contentDescription)
                sensitiveData = getBoolean(R.styleable.OttoTextField_tf_sensitiveData, false)
                sandboxMode = getBoolean(R.styleable.OttoTextField_tf_sandboxMode, false)
                // Read as the raw android:inputType flags; for example, textPassword arrives as
                // TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD.
                inputType = getInt(R.styleable.OttoTextField_android_inputType, InputType.TYPE_CLASS_TEXT)
                hintText = getString(R.styleable.OttoTextField_tf_hintText)
                enableClearButton = getBoolean(R.styleable.OttoTextField_tf_enableClearButton, false)
                disabled = getBoolean(R.styleable.OttoTextField_tf_disabled, false)
                requestFocus = getBoolean(R.styleable.OttoTextField_tf_requestFocus, false)
                // 0 means no icon, since 0 is never a valid resource id.
                leftIconResId = getResourceId(R.styleable.OttoTextField_tf_leftIcon, 0)
                rightIconResId = getResourceId(R.styleable.OttoTextField_tf_rightIcon, 0)
                helperText = getString(R.styleable.OttoTextField_tf_helperText)
                textValue = getString(R.styleable.OttoTextField_tf_text)
                placeHolderText = getString(R.styleable.OttoTextField_tf_placeHolderText)
            }
        } finally {
            // In finally, so the array is recycled on success and on failure alike.
            attributes.recycle()
        }
    }
}
