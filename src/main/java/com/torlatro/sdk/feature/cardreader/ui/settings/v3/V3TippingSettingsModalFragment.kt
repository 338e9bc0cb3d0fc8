/*
 * Shows a bottom sheet for editing three predefined tip options, backed by a view model shared
 * with the hosting activity. The text fields never raise the system keyboard. Instead, each press
 * on the on-screen keypad becomes an UpdateOptionValue intent carrying the position of the focused
 * field. Every EditPredefinedOptions state the view model emits is written back into the field
 * text, error states, accessibility descriptions and the confirm button's enabled flag. Sizing
 * happens once the dialog is shown: the sheet takes the full visible height, collapses to a peek
 * view's height, and expands when a field gains focus.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView

@Suppress("TooManyFunctions")
class V3TippingSettingsModalFragment : BottomSheetDialogFragment() {

    /**
     * Assigned only inside the dialog's show listener, so the layout callback and the focus
     * listeners depend on the dialog having been shown first.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private var bottomSheet: View? = null
    /**
     * Scoped to the activity, so the intents sent here act on the same instance the activity and
     * its other fragments obtain.
     */
    private val viewModel: V3TippingPredefinedOptionsViewModel by activityViewModels()
    private lateinit var optionField1: OttoTextField
    private lateinit var optionField2: OttoTextField
    private lateinit var optionField3: OttoTextField
    private lateinit var keypad: KeypadView

    /**
     * Built on first access, which must come after the three lateinit fields are assigned in
     * onViewCreated; the list order defines the option index used throughout.
     */
    private val optionFields: List<OttoTextField>
        by lazy { listOf(optionField1, optionField2, optionField3) }

    companion object {
        val TAG = "V3TippingSettingsModalFragment"
        fun newInstance(): V3TippingSettingsModalFragment = V3TippingSettingsModalFragment()
    }

    /**
     * Does nothing below Android Q, where the textCursorDrawable setter is unavailable. The cursor
     * is a solid 2sp-wide bar as tall as the text size in pixels.
     */
    private fun TextView.setCursorDrawableColor(@ColorInt color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(color, color)
            ).apply {
                // With a scaled density of 3, 2sp becomes 6px wide.
                setSize(2.spToPx(context).toInt(), textSize.toInt())
            }
            textCursorDrawable = gradientDrawable
        }
    }

    /**
     * Without a context, falls back to system resources, whose display metrics ignore the app's
     * own configuration.
     */
    private fun Number.spToPx(context: Context? = null): Float {
        val resources = context?.resources ?: Resources.getSystem()
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            this.toFloat(),
            resources.displayMetrics
        )
    }

    /**
     * Climbs exactly three parents from the inner edit text, so this depends on OttoTextField's
     * internal nesting; it yields null for any other view or nesting.
     */
    private fun getFocusedOttoTextField(view: View?): OttoTextField? =
        (view as? TextInputEditText)?.parent?.parent?.parent as? OttoTextField

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.modal_fragment_tipping_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Zero specs mean UNSPECIFIED, which gives every child a measured size before the sheet is
        // laid out.
        view.measure(0, 0)
        bottomSheet = view.findViewById(R.id.tipping_pre_defined_options_root)
        dialog?.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet: FrameLayout =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            // Back presses and outside taps no longer dismiss the sheet, leaving the close and
            // confirm buttons as the only exits.
            bottomSheetDialog.setCancelable(false)
            behavior = BottomSheetBehavior.from(bottomSheet)
            val layoutParams = bottomSheet.layoutParams
            val decorView = requireActivity().window.decorView
            val visibleFrame = Rect()
            decorView.getWindowVisibleDisplayFrame(visibleFrame)
            // Sizing the sheet to the visible display frame keeps it within the area not covered
            // by system decorations.
            layoutParams.height = visibleFrame.height()
            bottomSheet.layoutParams = layoutParams
            bottomSheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed before anything else so this runs once; otherwise every later
                    // layout, including the one caused by expanding, would collapse the sheet
                    // again.
                    v.removeOnLayoutChangeListener(this)
                    val peekView: View = view.findViewById(R.id.tipping_pre_defined_options_sheet_peek)
                    // The collapsed sheet shows exactly the peek view's measured height; with
                    // dragging disabled, only field focus can expand it.
                    behavior.peekHeight = peekView.measuredHeight
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    behavior.isDraggable = false
                }
            })
        }
        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_sheet_close)
            .setOnClickListener {
                // The intent is sent before dismissing so the view model can discard edits;
                // allowing state loss avoids an exception if state was already saved.
                viewModel.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.CancelEdit)
                dismissAllowingStateLoss()
            }
        val confirmButton: Button =
            view.findViewById(R.id.tipping_pre_defined_options_sheet_confirm)
        confirmButton.setOnClickListener {
            viewModel.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)
            dismissAllowingStateLoss()
        }

        optionField1 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_1)
        optionField2 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_2)
        optionField3 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_3)

        optionFields.forEach { field ->
            field.textInputEditText.showSoftInputOnFocus = false
            field.textInputEditText.setOnFocusChangeListener { _, hasFocus ->
                field.editTextView.setCursorDrawableColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (hasFocus) {
                            R.color.iconHighlight
                        } else {
                            R.color.iconDisabled
                        }
                    )
                )
                if (hasFocus) {
                    // Focusing any option moves the sheet from its peek height to fully expanded.
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        keypad = view.findViewById(R.id.tipping_pre_defined_options_sheet_keypad)
        keypad.setAction(KeypadView.Action.BACK)
        keypad.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is V3TippingPredefinedOptionsViewModel.State.EditPredefinedOptions -> {
                    // Zip stops at the shorter list, so options beyond the third are ignored, and
                    // if there are fewer options the remaining fields are left untouched.
                    state.modifiedOptions.zip(optionFields)
                        .forEachIndexed { index, (option, optionField) ->
                            optionField.setTextValue(option?.toString() ?: "")
                            // This description survives only when the error matches no branch
                            // below, since each listed branch replaces it.
                            optionField.contentDescription = getString(
                                R.string.touch_settings_tipping_modal_field_content_desc,
                                option,
                                index + 1
                            )
                            if (optionField.hasFocus()) {
                                // Re-setting the text moves the cursor, so it is put back at the
                                // end; for an option of 15 the selection becomes 2.
                                optionField.textInputEditText.setSelection(
                                    option?.toString()?.length ?: 0
                                )
                            }
                            // Errors are read by the same position as the options, so editErrors
                            // needs at least as many entries as there are zipped pairs.
                            when (state.editErrors[index]) {
                                V3TippingPredefinedOptionsViewModel.EditError.NONE -> {
                                    optionField.resetState()
                                    optionField.contentDescription = getString(
                                        R.string.touch_settings_tipping_predefined_option_content_desc,
                                        index + 1,
                                        option
                                    )
                                }

                                V3TippingPredefinedOptionsViewModel.EditError.EMPTY -> {
                                    val errorText =
                                        getString(R.string.touch_settings_tipping_modal_field_error)
                                    optionField.setErrorState(errorText)
                                    optionField.contentDescription = errorText
                                }

                                V3TippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_LOW -> {
                                    // The lower limit in the message is the fixed value 1, while
                                    // the upper limit comes from the state.
                                    val errorText = getString(
                                        R.string.v3_settings_tipping_edit_option_too_low_error,
                                        1
                                    )
                                    optionField.setErrorState(errorText)
                                    optionField.contentDescription = errorText
                                }

                                V3TippingPredefinedOptionsViewModel.EditError
                                    .GRATUITY_TOO_HIGH -> {
                                    val errorText = getString(
                                        R.string.v3_settings_tipping_edit_option_too_high_error,
                                        state.maxPercentage
                                    )
                                    optionField.setErrorState(errorText)
                                    optionField.contentDescription = errorText
                                }

                                else -> {}
                            }
                        }

                    // Confirm is enabled only when every option is error free; an empty error list
                    // also enables it.
                    confirmButton.isEnabled = state.editErrors.all {
                        it == V3TippingPredefinedOptionsViewModel.EditError.NONE
                    }
                }

                else -> {}
            }
        }
        // Presses are ignored unless focus is in an edit text nested inside an OttoTextField.
        keypad.keyPadPressListener = { key ->
            val focusedOttoTextField = view.findFocus() as? TextInputEditText
            focusedOttoTextField?.let { field ->
                val currentEditField: OttoTextField? = getFocusedOttoTextField(field)
                if (currentEditField != null) {
                    viewModel.intent(
                        V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(
                            value = key.value,
                            index = optionFields.map { selectedField -> selectedField.id }
                                .indexOf(currentEditField.id),
                            type = key.type
                        )
                    )
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // Supplies the sheet's own style in place of the default bottom sheet dialog theme.
        return BottomSheetDialog(requireContext(), R.style.TouchSettingsBottomSheetDialog)
    }
}
