/*
 * Builds a text input widget on a ConstraintLayout around a Material TextInputLayout and
 * TextInputEditText, configured from styled XML attributes. Construction reads the attributes,
 * inflates a small or regular layout, then pushes each attribute through the public setters. A
 * private state value (default, success, error or disabled) decides how the right-hand icon is
 * drawn: as the layout's end icon in most states, or as its error icon in ERROR. Text watchers and
 * focus listeners for the clear button, password toggle and sandbox mode rerun that icon logic as
 * the user types or moves focus. Instance state is saved as one Bundle holding the text and state
 * name.
 */
package com.zalsavel.ui.components.textfield

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.ui.extentions.disableCopyPaste
import com.zalsavel.ui.extentions.enableCopyPaste
import com.torlatro.internallibgenerator.R

class OttoTextField
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.style.OttoTextField
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // Filled by initAttributes before anything else runs; its rightIconResId and leftIconResId are
    // what every state change reloads, so it also holds the current configured icons.
    private lateinit var componentAttributes: OttoTextFieldAttributes

    // Chooses which branch the right-icon methods take; it changes only through the state setters,
    // initUI and setTextFieldState.
    private var state = OttoTextFieldState.DEFAULT

    // These start empty and are replaced in initUI from the styled attributes; a null value later
    // falls through to the layout's own default or to a string resource.
    private var clearIconDescription: String? = ""
    private var showPasswordIconDescription: String? = ""
    private var hidePasswordIconDescription: String? = ""

    private var rightIconDescription: String? = ""

    // False means the password is masked; togglePasswordVisibility flips it and
    // setPasswordVisibilityIcon reads it to pick the icon and input type.
    private var isPasswordVisible: Boolean = false

    // Setting this alone changes nothing on screen; setDisabledState must run afterwards to apply
    // it.
    var disabled: Boolean = false
        set

    // Order matters: the layout choice needs the attributes, and initUI needs the inflated views.
    init {
        initAttributes(attrs)
        inflateViews(context)
        initUI()
    }

    // Looks the child up on each call, so it works only after inflateViews has added the layout.
    fun getTextInputLayout() = findViewById<TextInputLayout>(R.id.text_field_layout)
    val textInputEditText: TextInputEditText get() = findViewById(R.id.text_field_edit_text)
    fun getTextInputLayoutView() = getTextInputLayout()

    private fun initAttributes(attrs: AttributeSet?) {
        // Reads only the OttoTextField styleable from the XML attributes; every later setting
        // comes from the resulting componentAttributes.
        val attributes: TypedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoTextField,
        )

        componentAttributes = OttoTextFieldAttributes(attributes = attributes)
    }

    private fun inflateViews(context: Context) {

        // The small flag from XML picks which layout is inflated into this view; both are attached
        // as children of this ConstraintLayout.
        if (componentAttributes.isSmall) {
            inflate(context, R.layout.component_text_field_small, this)
        } else {
            inflate(context, R.layout.component_text_field, this)
        }
    }

    private fun initUI() {
        // Skipped in the layout editor preview, where loading the font resource is not expected to
        // work.
        if (!isInEditMode) {
            getTextInputLayout().typeface = ResourcesCompat.getFont(context, R.font.zen_regular)
        }

        componentAttributes.apply {
            // Assigned directly, without the colors a state setter would apply, so the right-icon
            // calls below take the branch for the configured state.
            state = textFieldState

            // Descriptions are stored before the icons are set so that the end icon picks up the
            // right description.
            setLeftIconContentDescription(leftIconDescription)
            setRightIconContentDescription(rightIconDescription)
            setClearIconContentDescription(clearIconDescription)
            setShowPasswordIconContentDescription(showPasswordIconDescription)
            setHidePasswordIconContentDescription(hidePasswordIconDescription)
            setTextFieldContentDescription(tfcContentDescription)

            this@OttoTextField.setDisableCopyPaste(sensitiveData)
            this@OttoTextField.setSandboxMode(sandboxMode)
            this@OttoTextField.setInputType(inputType)
            this@OttoTextField.setHintText(hintText)
            // Installs the clear-button watcher before setTextValue runs below, so an initial
            // non-empty value passes through that watcher and can switch the right icon to the
            // cross.
            this@OttoTextField.setEnableClearButton(enableClearButton)
            // Only records the flag; the setDisabledState call at the end applies it once every
            // icon and text is in place.
            this@OttoTextField.setTfcDisabled(disabled)
            this@OttoTextField.setRequestFocus(requestFocus)
            this@OttoTextField.setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
            this@OttoTextField.setRightIconWithTint(rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
            this@OttoTextField.setHelperText(helperText)
            this@OttoTextField.setTextValue(textValue)
            this@OttoTextField.setPlaceHolderText(placeHolderText)
        }

        // Returns at once unless the disabled attribute was true.
        if (disabled && state == OttoTextFieldState.DISABLED) state = OttoTextFieldState.DEFAULT
        setDisabledState()
    }

    val editTextView: TextInputEditText get() = textInputEditText

    // Converts the current Editable to a String.
    val text: String get() = getTextEditable().toString()

    fun getTextEditable(): Editable? = textInputEditText.text

    // Moves the caret to the end of the new text, so with "abc" the selection becomes 3; a null
    // value leaves the field empty.
    fun setTextValue(textValue: String?) {
        textInputEditText.setText(textValue)
        textInputEditText.text?.let {
            textInputEditText.setSelection(it.length)
        }
    }

    fun setHelperText(helperText: CharSequence?) {
        // A null or blank value leaves any earlier helper text in place rather than clearing it.
        helperText?.let {
            if (it.isNotBlank()) {
                getTextInputLayout().isHelperTextEnabled = true
                getTextInputLayout().helperText = it

                // Adds one grid unit of top padding to the helper text view the Material layout
                // creates under that id.
                findViewById<AppCompatTextView>(R.id.textinput_helper_text).setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
            }
        }
    }

    fun setPlaceHolderText(placeHolderText: String?) {
        getTextInputLayout().placeholderText = placeHolderText
    }

    // Sensitive data turns copy and paste off on the edit text; otherwise it is turned back on.
    fun setDisableCopyPaste(sensitiveData: Boolean) {
        if (sensitiveData) {
            textInputEditText.disableCopyPaste()
        } else {
            textInputEditText.enableCopyPaste()
        }
    }

    fun setSandboxMode(sandboxMode: Boolean) {
        // False adds nothing, and a true value adds another watcher on each call.
        if (sandboxMode) {
            setSandboxTextListener(textInputEditText)
        }
    }

    fun setInputType(inputType: Int) {
        textInputEditText.inputType = inputType
    }

    fun setHintText(hintText: String?) {
        getTextInputLayout().hint = hintText
        // Reapplies the default hint style each time, since the success state swaps in its own
        // style.
        getTextInputLayout().setHintTextAppearance(R.style.OttoTextField_Hint)
    }

    fun setEnableClearButton(enableClearButton: Boolean) {
        if (enableClearButton) {
            setClearTextFieldButton(textInputEditText)
        }
    }

    // Only stores the flag; call setDisabledState to apply it.
    fun setTfcDisabled(tfcDisabled: Boolean) {
        disabled = tfcDisabled
    }

    fun setRequestFocus(requestFocus: Boolean) {
        if (requestFocus) {
            textInputEditText.requestFocus()
        }
    }

    fun setLeftIconWithTint(@DrawableRes iconId: Int, @ColorInt tintColor: Int) {
        // A zero or negative id leaves the current start icon unchanged.
        if (iconId > 0) {
            val icon =
                VectorDrawableCompat.create(context.resources, iconId, context.theme)!!
            // Mutating the wrapped drawable keeps the tint from spreading to other users of the
            // same vector resource.
            val drawable = DrawableCompat.wrap(icon).mutate()
            val iconStates = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            // The same color is used for activated and not activated, so the tint does not change
            // with that state.
            val colors = intArrayOf(tintColor, tintColor)

            getTextInputLayout().startIconDrawable = drawable
            getTextInputLayout().setStartIconTintList(ColorStateList(iconStates, colors))
        }
    }

    // The shouldOverrideDefaultIcon flag decides whether iconId becomes the stored configured icon
    // that later state changes reload.
    private fun setRightIconWithTint(@DrawableRes iconId: Int, @ColorInt tintColor: Int, shouldOverrideDefaultIcon: Boolean) {

        // Password fields always show the visibility toggle instead of a custom icon
        if (componentAttributes.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            setPasswordVisibilityIcon()
            return
        }

        if (shouldOverrideDefaultIcon) {
            componentAttributes.rightIconResId = iconId
        }

        // ERROR uses the layout's error icon; every other state draws through the end icon.
        when (state) {
            OttoTextFieldState.DEFAULT,
            OttoTextFieldState.SUCCESS,
            OttoTextFieldState.DISABLED -> setRightIcon(iconId, tintColor)
            OttoTextFieldState.ERROR -> setRightIconForErrorState(iconId, tintColor)
        }
    }

    // Public callers always replace the stored configured right icon.
    fun setRightIconWithTint(@DrawableRes iconId: Int, @ColorInt tintColor: Int) {
        setRightIconWithTint(iconId, tintColor, true)
    }

    private fun setRightIconWithClearIcon() {
        // Passes false so the cross does not replace the stored configured icon, which
        // resetRightIcon can then bring back.
        setRightIconWithTint(R.drawable.otto_icon_circles_circle_cross_s, ContextCompat.getColor(context, R.color.iconDefault), false)
    }

    // Picks the end icon and tint from the state. For example, in SUCCESS with iconId 0 it shows
    // the tick drawable tinted with the success color; in DEFAULT with iconId 0 it removes the end
    // icon.
    private fun setRightIcon(@DrawableRes iconId: Int, @ColorInt tintColor: Int) {
        val iconStates = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )
        var iconSuccessColor = intArrayOf(tintColor, tintColor)

        val isPasswordField =
            componentAttributes.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // Password fields use the given id as is, since setPasswordVisibilityIcon always passes
        // the hide or show drawable.
        val icon: Int? = if (isPasswordField) {
            iconId
        } else {
            when (state) {
                OttoTextFieldState.DEFAULT -> iconId.takeIf { it > 0 }
                OttoTextFieldState.SUCCESS -> {
                    if (iconId > 0) {
                        iconId
                    } else {
                        iconSuccessColor = intArrayOf(
                            ContextCompat.getColor(
                                context,
                                R.color.iconSuccessSmall
                            ),
                            ContextCompat.getColor(context, R.color.iconSuccessSmall)
                        )
                        R.drawable.otto_icon_circles_circle_tick_s
                    }
                }
                OttoTextFieldState.DISABLED -> {
                    // DISABLED always tints with the disabled color, whatever tintColor the caller
                    // passed.
                    iconSuccessColor = intArrayOf(
                        ContextCompat.getColor(context, R.color.iconDisabled),
                        ContextCompat.getColor(context, R.color.iconDisabled)
                    )
                    iconId.takeIf { it > 0 }
                }
                else -> null
            }
        }

        if (icon != null) {

            getTextInputLayout().endIconMode = TextInputLayout.END_ICON_CUSTOM
            getTextInputLayout().setEndIconDrawable(icon)
            getTextInputLayout().setEndIconTintList(ColorStateList(iconStates, iconSuccessColor))
            getTextInputLayout().endIconContentDescription = rightIconDescription

        } else {
            // END_ICON_NONE removes the end icon, so a field with no configured icon shows nothing
            // on the right.
            getTextInputLayout().endIconMode = TextInputLayout.END_ICON_NONE
        }

        // Password fields return here with a click that toggles visibility, so the clear-button
        // handling below never applies to them.
        if (isPasswordField) {
            getTextInputLayout().setEndIconOnClickListener {
                togglePasswordVisibility()
            }
            return
        }

        // The clear action is wired only while the field is focused and holds text; otherwise the
        // earlier click listener stays in place.
        if (componentAttributes.enableClearButton && textInputEditText.isFocused && text.isNotEmpty()) {
            getTextInputLayout().endIconContentDescription = clearIconDescription
            getTextInputLayout().setEndIconOnClickListener {
                setTextValue("")
            }
        }
    }

    // Draws the right icon as the layout's error icon. The caller's iconId wins when positive;
    // otherwise a focused password field gets the hide or show symbol and any other field gets the
    // error symbol. It then wires the icon's click and, for passwords, a focus listener.
    private fun setRightIconForErrorState(@DrawableRes iconId: Int, @ColorInt tintColor: Int) {
        val iconStates = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        val isPasswordField =
            componentAttributes.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        var contentDescription = rightIconDescription

        var rightIconId = R.drawable.otto_icon_symbols_error_s
        if (isPasswordField && textInputEditText.isFocused) {
            if (!isPasswordVisible) {
                rightIconId = R.drawable.otto_icon_symbols_hide_s
                contentDescription = showPasswordIconDescription
            } else {
                rightIconId = R.drawable.otto_icon_symbols_show_s
                contentDescription = hidePasswordIconDescription
            }
        }

        // For example, iconId 0 on an unfocused text field gives the error symbol; iconId 0 on a
        // focused, masked password field gives the hide symbol.
        val i = if (iconId > 0) iconId else rightIconId

        val iconErrorColor = intArrayOf(
            tintColor,
            tintColor
        )

        getTextInputLayout().endIconMode = TextInputLayout.END_ICON_CUSTOM
        getTextInputLayout().setErrorIconDrawable(i)
        getTextInputLayout().setErrorIconTintList(ColorStateList(iconStates, iconErrorColor))
        // A null description falls back to the generic error icon description string.
        getTextInputLayout().setErrorIconContentDescription(contentDescription ?: resources.getString(R.string.error_icon_content_description))

        // The clear action takes priority over the password toggle when both could apply.
        if (componentAttributes.enableClearButton && textInputEditText.isFocused && text.isNotEmpty()) {
            getTextInputLayout().setErrorIconContentDescription(clearIconDescription)
            getTextInputLayout().setErrorIconOnClickListener {
                setTextValue("")
            }
            return
        }

        if (isPasswordField) {

            if (textInputEditText.isFocused) {
                getTextInputLayout().setErrorIconOnClickListener {
                    requestFocus()
                    togglePasswordVisibility()
                }
            }

            // A view holds one focus listener, so this replaces the one installed by
            // setClearTextFieldButton; it redraws the error icon on every focus change while in
            // ERROR.
            textInputEditText.setOnFocusChangeListener { _, _ ->
                if (state == OttoTextFieldState.ERROR) {
                    setRightIconForErrorState(componentAttributes.rightIconResId, ContextCompat.getColor(context, R.color.iconErrorSmall))
                }
            }
            return
        }
        // Clears any earlier click action, so a plain error icon does nothing when tapped.
        getTextInputLayout().setErrorIconOnClickListener(null)
    }

    fun setDefaultState() {
        resetState()
    }

    // Turns off the error display and reloads both configured icons with the default tint, undoing
    // what the success and error setters changed.
    fun resetState() {
        state = OttoTextFieldState.DEFAULT
        getTextInputLayout().setBoxStrokeColor(ContextCompat.getColor(context, R.color.borderFormFocus))
        getTextInputLayout().setHintTextAppearance(R.style.OttoTextField_Hint)
        getTextInputLayout().setHelperTextTextAppearance(R.style.OttoTextField_Helper)
        getTextInputLayout().isErrorEnabled = false
        getTextInputLayout().endIconContentDescription = rightIconDescription
        setRightIconWithTint(componentAttributes.rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        setLeftIconWithTint(componentAttributes.leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
    }

    fun setSuccessState() {
        state = OttoTextFieldState.SUCCESS
        getTextInputLayout().isErrorEnabled = false
        getTextInputLayout().setBoxStrokeColor(ContextCompat.getColor(context, R.color.borderSuccess))
        getTextInputLayout().setHintTextAppearance(R.style.OttoTextField_Hint_Success)
        getTextInputLayout().setHelperTextTextAppearance(R.style.OttoTextField_Helper_Success)
        // Passes false, so the configured icon is shown without storing it again; password fields
        // keep the visibility toggle.
        setRightIconWithTint(componentAttributes.rightIconResId, ContextCompat.getColor(context, R.color.iconSuccessSmall), false)
        setLeftIconWithTint(componentAttributes.leftIconResId, ContextCompat.getColor(context, R.color.iconSuccessSmall))
    }

    // A resource whose text is empty leaves the state unchanged.
    fun setErrorState(@StringRes errorTextResource: Int) {
        if (context.getString(errorTextResource).isNotEmpty()) {
            setErrorState(context.getString(errorTextResource))
        }
    }

    fun setErrorState(errorTextValue: String?) {
        // A null or empty message leaves the field in its current state.
        if (!errorTextValue.isNullOrEmpty()) {

            state = OttoTextFieldState.ERROR

            val iconStates =
                arrayOf(
                    intArrayOf(android.R.attr.state_activated),
                    intArrayOf(-android.R.attr.state_activated)
                )
            val strokeColor = intArrayOf(
                ContextCompat.getColor(context, R.color.borderError),
                ContextCompat.getColor(context, R.color.borderError)
            )
            val contentColor = intArrayOf(
                ContextCompat.getColor(context, R.color.textError),
                ContextCompat.getColor(context, R.color.textError)
            )
            val iconErrorColor = intArrayOf(
                ContextCompat.getColor(context, R.color.iconErrorSmall),
                ContextCompat.getColor(context, R.color.iconErrorSmall)
            )

            getTextInputLayout().setBoxStrokeErrorColor(ColorStateList(iconStates, strokeColor))
            getTextInputLayout().setErrorTextColor(ColorStateList(iconStates, contentColor))

            getTextInputLayout().error = errorTextValue
            // Must come after state is set to ERROR, since the icon method and the focus listener
            // it may install both read it.
            setRightIconForErrorState(componentAttributes.rightIconResId, ContextCompat.getColor(context, R.color.iconErrorSmall))

            // Reapplies the error tint after setRightIconForErrorState, so the final error icon
            // tint is always the error color even when a positive configured icon was used.
            getTextInputLayout().setErrorIconTintList(ColorStateList(iconStates, iconErrorColor))
            setLeftIconWithTint(componentAttributes.leftIconResId, ContextCompat.getColor(context, R.color.iconErrorSmall))

            // Uses a safe call because the Material error text view may not be present under that
            // id.
            findViewById<AppCompatTextView>(R.id.textinput_error)?.setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
        }
    }

    fun setDisabledState() {
        // Runs only once: a second call while already DISABLED does nothing, as does a call while
        // the flag is false.
        if (disabled && state != OttoTextFieldState.DISABLED) {
            state = OttoTextFieldState.DISABLED
            textInputEditText.apply {
                // Switching off touch focus, clicks and long clicks as well as enabled keeps the
                // edit text from taking input.
                isFocusableInTouchMode = false
                isClickable = false
                isLongClickable = false
                isEnabled = false
            }
            getTextInputLayout().apply {
                isEnabled = false
                setBoxBackgroundColor(ContextCompat.getColor(context, R.color.backgroundInputDisabled))
                setBoxStrokeColor(ContextCompat.getColor(context, R.color.textfield_border_selector))
            }

            // With state already DISABLED, this routes through setRightIcon and gets the disabled
            // tint.
            setRightIconWithTint(
                componentAttributes.rightIconResId,
                ContextCompat.getColor(
                    context,
                    R.color.iconDisabled
                )
            )
            setLeftIconWithTint(
                componentAttributes.leftIconResId,
                ContextCompat.getColor(
                    context,
                    R.color.iconDisabled
                )
            )
        }
    }

    // Drives the state from the typed text. For example, typing "my error" sets ERROR with the
    // stock message, "success" anywhere sets SUCCESS, and any other non-empty text returns an
    // ERROR or SUCCESS field to DEFAULT.
    private fun setSandboxTextListener(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                val isValid = editable?.let { it.length > 0 }

                if (isValid!!) {
                    when {
                        // "success" is checked first, so text containing both words ends in
                        // SUCCESS.
                        editable.contains("success") ->
                            setSuccessState()
                        editable.contains("error") ->
                            setErrorState(R.string.text_field_error_text)
                        else ->
                            if (state == OttoTextFieldState.ERROR || state == OttoTextFieldState.SUCCESS) {
                                resetState()
                            }
                    }
                }
            }
        })
    }

    // Keeps the right icon in step with the text and focus: non-empty text shows the cross, and
    // empty text restores the configured icon with the state's tint.
    private fun setClearTextFieldButton(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editableText: Editable?) {
                if (editableText != null && editableText.isNotEmpty()) {
                    when (state) {
                        OttoTextFieldState.DEFAULT, OttoTextFieldState.SUCCESS ->
                            setRightIcon(R.drawable.otto_icon_circles_circle_cross_s, ContextCompat.getColor(editText.context, R.color.iconDefault))
                        OttoTextFieldState.ERROR -> setClearIconInErrorState()
                        else -> {}
                    }
                } else {
                    when (state) {
                        OttoTextFieldState.DEFAULT ->
                            setRightIcon(componentAttributes.rightIconResId, ContextCompat.getColor(editText.context, R.color.iconDefault))
                        OttoTextFieldState.SUCCESS ->
                            setRightIcon(componentAttributes.rightIconResId, ContextCompat.getColor(editText.context, R.color.iconSuccessSmall))
                        OttoTextFieldState.ERROR -> setClearIconInErrorState()
                        else -> {}
                    }
                }
            }
        })
        // This is replaced if setRightIconForErrorState later installs its own listener for a
        // password field.
        editText.setOnFocusChangeListener { _, hasFocus ->
            setRightIconOnFocusChanged(hasFocus, editText.text)
        }
    }

    // Both helpers reach the error icon view by the id the Material layout gives it, since its
    // content description is set on that view.
    private fun TextInputLayout.errorIconContentDescription() =
        findViewById<View>(R.id.text_input_error_icon).contentDescription

    private fun TextInputLayout.setErrorIconContentDescription(value: CharSequence?) {
        findViewById<View>(R.id.text_input_error_icon).contentDescription = value
    }

    // Reflects isPasswordVisible: masked shows the hide symbol with the hide description, visible
    // shows the show symbol with the show description. The icon goes through the error path in
    // ERROR and through setRightIcon otherwise.
    private fun setPasswordVisibilityIcon() {
        if (!isPasswordVisible) {
            // Masked mode sets the text class with the password variation, which is also the value
            // the password checks compare against.
            editTextView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (state == OttoTextFieldState.ERROR) {
                setRightIconForErrorState(R.drawable.otto_icon_symbols_hide_s, ContextCompat.getColor(context, R.color.iconErrorSmall))
            } else {
                setRightIcon(
                    R.drawable.otto_icon_symbols_hide_s,
                    ContextCompat.getColor(context, R.color.iconDefault)
                )
            }
            getTextInputLayout().endIconContentDescription = hidePasswordIconDescription
        } else {
            editTextView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            if (state == OttoTextFieldState.ERROR) {
                setRightIconForErrorState(R.drawable.otto_icon_symbols_show_s, ContextCompat.getColor(context, R.color.iconErrorSmall))
            } else {
                setRightIcon(
                    R.drawable.otto_icon_symbols_show_s,
                    ContextCompat.getColor(context, R.color.iconDefault)
                )
            }
            getTextInputLayout().endIconContentDescription = showPasswordIconDescription
        }
        // Changing the input type can move the caret, so it is put back at the end of the text.
        textInputEditText.text?.let { textInputEditText.setSelection(it.length) }
    }

    private fun togglePasswordVisibility() {
        isPasswordVisible = !isPasswordVisible
        setPasswordVisibilityIcon()
    }

    // While the field has focus anywhere inside the layout and holds text, the error icon becomes
    // a default-tinted cross that clears the text; otherwise it returns to the configured icon
    // with the error tint.
    private fun setClearIconInErrorState() {
        val iconStates = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )
        if (getTextInputLayout().hasFocus() && text.isNotEmpty()) {
            val iconColor = ContextCompat.getColor(context, R.color.iconDefault)
            val iconErrorColor = intArrayOf(
                iconColor,
                iconColor
            )

            setRightIconForErrorState(
                R.drawable.otto_icon_circles_circle_cross_s,
                iconColor
            )

            getTextInputLayout().endIconContentDescription = clearIconDescription

            // Overrides the tint chosen inside setRightIconForErrorState so the cross keeps the
            // default color.
            getTextInputLayout().setErrorIconTintList(ColorStateList(iconStates, iconErrorColor))
            getTextInputLayout().setErrorIconOnClickListener { setTextValue("") }
        } else {
            val iconColor =
                ContextCompat.getColor(context, R.color.iconErrorSmall)
            val iconErrorColor = intArrayOf(
                iconColor,
                iconColor
            )

            getTextInputLayout().endIconContentDescription = rightIconDescription

            setRightIconForErrorState(
                componentAttributes.rightIconResId,
                iconColor
            )

            getTextInputLayout().setErrorIconTintList(ColorStateList(iconStates, iconErrorColor))
        }
    }

    // Gaining focus with the clear button on shows the cross if there is text and the configured
    // icon if not; gaining focus with it off changes nothing; losing focus always restores the
    // configured icon.
    private fun setRightIconOnFocusChanged(hasFocus: Boolean, text: Editable?) {
        if (hasFocus) {
            if (componentAttributes.enableClearButton) {
                if (!text.isNullOrEmpty()) {
                    setRightIconWithClearIcon()
                } else {
                    resetRightIcon()
                }
            }
        } else {
            resetRightIcon()
        }
    }

    private fun resetRightIcon() {
        // Tapping the error icon now requests focus for this view instead of clearing the text.
        getTextInputLayout().setErrorIconOnClickListener { requestFocus() }
        var iconColor = R.color.iconDefault
        when (state) {
            OttoTextFieldState.SUCCESS -> iconColor = R.color.iconSuccessSmall
            OttoTextFieldState.ERROR -> iconColor = R.color.iconErrorSmall
            else -> {}
        }
        // Goes through the public overload, so the stored configured icon is written back with its
        // own value and password fields still get the visibility toggle.
        setRightIconWithTint(
            componentAttributes.rightIconResId,
            ContextCompat.getColor(context, iconColor)
        )
    }

    // -------------------------------------------------------------------------------------------
    //  Accessibility
    // -------------------------------------------------------------------------------------------
    fun setLeftIconContentDescription(leftIconDescription: String?) {
        getTextInputLayout().startIconContentDescription = leftIconDescription
    }

    fun setRightIconContentDescription(rightIconDescription: String?) {
        // Stored as well as applied, because later state changes and the clear-button logic set
        // the end icon description again from this field.
        this.rightIconDescription = rightIconDescription
        getTextInputLayout().endIconContentDescription = rightIconDescription
    }

    // Only stored; it is applied when the clear action is shown.
    fun setClearIconContentDescription(clearIconDescription: String?) {
        this.clearIconDescription = clearIconDescription
    }

    fun setShowPasswordIconContentDescription(showPasswordIconDescription: String?) {
        this.showPasswordIconDescription = showPasswordIconDescription
    }

    fun setHidePasswordIconContentDescription(hidePasswordIconDescription: String?) {
        this.hidePasswordIconDescription = hidePasswordIconDescription
    }

    fun setTextFieldContentDescription(contentDescription: String?) {
        // Replaces the layout's accessibility delegate on each call, so the latest description
        // wins.
        getTextInputLayout()
            .setTextInputAccessibilityDelegate(
                CustomTextInputLayoutAccessibilityDelegate(
                    getTextInputLayout(),
                    contentDescription
                )
            )
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        // Saves only this view's own state; the inner views have the same ids in every instance
        // and would otherwise overwrite each other's saved state, so their text and state travel
        // through onSaveInstanceState instead.
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    // Builds the accessibility node so a custom description, when non-empty, is read in place of
    // the typed text, with the hint and error added as separate node properties.
    private class CustomTextInputLayoutAccessibilityDelegate(
        private val layout: TextInputLayout,
        private val contentDescription: String?
    ) : TextInputLayout.AccessibilityDelegate(layout) {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // For example, with no description, empty text and hint "Email", the node text becomes
            // "Email" and is flagged as showing the hint.
            val text: CharSequence? =
                if (!contentDescription.isNullOrEmpty()) {
                    contentDescription
                } else {
                    layout.editText?.text
                }

            val hint = layout.hint
            val error = layout.error

            val isTextEmpty = TextUtils.isEmpty(text)
            val isHintEmpty = TextUtils.isEmpty(hint)
            val isErrorEmpty = TextUtils.isEmpty(error)

            if (!isTextEmpty) {
                info.text = text
            } else if (!isHintEmpty) {
                info.text = hint
            }

            if (!isHintEmpty) {
                info.hintText = hint
                // No need to have empty text read as well for semantic accuracy.
                val showingHintText = isTextEmpty && !isHintEmpty
                info.isShowingHintText = showingHintText
            }

            // Set error message
            if (!isErrorEmpty) {
                info.error = error
                // Any non-empty error also marks the node content as invalid.
                info.isContentInvalid = true
            }
        }
    }

    // Returns a Bundle, which is Parcelable, holding the parent state alongside the text, error
    // text and state name.
    override fun onSaveInstanceState(): Parcelable {
        val extras = Bundle().apply {
            putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
            putString(PARAM_TEXT_VALUE, text)
            putString(PARAM_ERROR_TEXT_VALUE, getTextInputLayoutView().error?.toString())
            putString(PARAM_STATE, state.name)
        }
        return extras
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Text is restored first, then the state is reapplied through the public setters, and only
        // then is the parent state handed to super.
        if (state is Bundle) {
            setTextValue(state.getString(PARAM_TEXT_VALUE))
            state.getString(PARAM_STATE)?.let {
                // valueOf expects the same enum names that onSaveInstanceState wrote.
                setTextFieldState(OttoTextFieldState.valueOf(it), state.getString(PARAM_ERROR_TEXT_VALUE))
            }
            super.onRestoreInstanceState(state.getParcelable(PARAM_SUPER_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    // Maps each state value to the matching public setter; errorText is passed only to the ERROR
    // branch.
    private fun setTextFieldState(state: OttoTextFieldState, errorText: String? = null) {
        when (state) {
            OttoTextFieldState.DEFAULT -> setDefaultState()
            OttoTextFieldState.SUCCESS -> setSuccessState()
            OttoTextFieldState.DISABLED -> setDisabledState()
            OttoTextFieldState.ERROR -> setErrorState(errorText)
        }
    }

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; changing one
         * without the other loses that value on restore.
         */
        private const val PARAM_TEXT_VALUE = "textValue"
        private const val PARAM_ERROR_TEXT_VALUE = "errorTextValue"
        private const val PARAM_SUPER_STATE = "superState"
        private const val PARAM_STATE = "state"
    }
}
