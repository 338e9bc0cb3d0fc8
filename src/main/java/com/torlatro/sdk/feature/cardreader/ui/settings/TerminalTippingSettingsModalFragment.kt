/*
 * Shows a bottom sheet where the three predefined tip options are edited with an on-screen keypad
 * instead of the system keyboard. Keypad presses on the focused field go to the shared view model
 * as value updates. The observed state then writes values, error messages and accessibility text
 * back into the fields, and enables confirm only when no option has an error. When the dialog
 * shows, the sheet is sized to the visible window and then collapsed to the height of its peek
 * view. It expands once a field takes focus, and the close and confirm buttons send their intent
 * before dismissing.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnNextLayout
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.spToPx
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView

internal class TerminalTippingSettingsModalFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to the activity, so the screen that opens this sheet shares the same state and
     * receives the same intents.
     */
    private val viewModel: TerminalTippingPredefinedOptionsViewModel by activityViewModels()

    /**
     * Lazy because the three lateinit fields exist only after onViewCreated assigns them. The list
     * order gives each option's index for both the state zip and the keypad updates.
     */
    private val optionFields: List<OttoTextField> by lazy { listOf(optionField1, optionField2, optionField3) }

    private var bottomSheet: View? = null
    /**
     * Assigned in the dialog's show listener, and the focus listener below reads it, so a field
     * must not gain focus before the dialog has shown.
     */
    internal lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var optionField1: OttoTextField
    private lateinit var optionField2: OttoTextField
    private lateinit var optionField3: OttoTextField
    private lateinit var keypad: KeypadView

    /**
     * Climbs exactly three parents from the edit text, matching how OttoTextField nests its input.
     * Any other view, or a different nesting depth, yields null.
     */
    private fun getFocusedOttoTextField(focusedView: View?): OttoTextField? {
        return when (focusedView is TextInputEditText) {
            true -> focusedView.parent?.parent?.parent as? OttoTextField
            false -> null
        }
    }

    private fun setCursorDrawableColor(
        textView: TextView,
        color: Int,
    ) {
        // setTextCursorDrawable exists only from API 29, so on older devices the cursor keeps its
        // default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Two equal gradient colors make a solid bar that is 2sp wide and as tall as the text
            // size in pixels.
            val size: Int = spToPx(2, textView.context).toInt()
            val drawable: Drawable = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(color, color),
            ).also { it.setSize(size, textView.textSize.toInt()) }

            textView.setTextCursorDrawable(drawable)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.modal_fragment_tipping_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Measuring with unspecified specs gives the views measured sizes before the dialog's
        // first layout.
        view.measure(0, 0)

        bottomSheet = view.findViewById(R.id.tipping_pre_defined_options_root)

        // Registered before the dialog is shown, so it runs on the first show, once the dialog's
        // container view exists.
        dialog?.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val containerDesignBottomSheet =
                bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!

            // Back presses and outside taps no longer dismiss the sheet, so only the close and
            // confirm buttons end it.
            bottomSheetDialog.setCancelable(false)
            behavior = BottomSheetBehavior.from(containerDesignBottomSheet)

            val layoutParams = containerDesignBottomSheet.layoutParams
            val displayFrame = Rect()
            requireActivity().window.decorView.getWindowVisibleDisplayFrame(displayFrame)

            // The container takes the height of the window's visible frame, so the fully expanded
            // sheet fills the area left by the system bars.
            layoutParams.height = displayFrame.height()
            containerDesignBottomSheet.layoutParams = layoutParams

            containerDesignBottomSheet.doOnNextLayout {
                // we need these changes to be applied in the next layout
                // so we get the peek expected height value
                val peek = view.findViewById<View>(R.id.tipping_pre_defined_options_sheet_peek)
                behavior.peekHeight = peek.measuredHeight
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                // With dragging off, the sheet changes state only through field focus.
                behavior.isDraggable = false
            }
        }

        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_sheet_close).setOnClickListener {
            viewModel.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.CancelEdit)
            // Allowing state loss prevents an exception if the host's state has already been saved
            // when the button is tapped.
            dismissAllowingStateLoss()
        }

        val confirm = view.findViewById<Button>(R.id.tipping_pre_defined_options_sheet_confirm)
        confirm.setOnClickListener {
            viewModel.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)
            dismissAllowingStateLoss()
        }

        optionField1 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_1)
        optionField2 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_2)
        optionField3 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_3)

        optionFields.forEach { optionField ->
            optionField.textInputEditText.showSoftInputOnFocus = false

            optionField.textInputEditText.setOnFocusChangeListener { _, hasFocus ->
                val color = ContextCompat.getColor(
                    requireContext(),
                    if (hasFocus) R.color.iconHighlight else R.color.iconDisabled
                )
                setCursorDrawableColor(optionField.editTextView, color)

                // Focus expands the sheet, but losing focus never collapses it again.
                if (hasFocus) behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        keypad = view.findViewById(R.id.tipping_pre_defined_options_sheet_keypad)
        keypad.action = KeypadView.Action.BACK
        keypad.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)

        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is TerminalTippingPredefinedOptionsViewModel.State.EditPredefinedOptions) {
                // zip stops at the shorter list. Extra options are ignored, and fields without a
                // matching option keep their old text.
                state.modifiedOptions.zip(optionFields)
                    .forEachIndexed { index, (option, field) ->
                        field.setTextValue(option?.toString() ?: "")

                        field.contentDescription = getString(
                            R.string.touch_settings_tipping_modal_field_content_desc,
                            option,
                            index + 1,
                        )

                        if (field.hasFocus()) {
                            // Rewriting the text would otherwise move the cursor. Option 15 puts
                            // it at position 2, and a null option puts it at 0.
                            field.textInputEditText.setSelection(option?.toString()?.length ?: 0)
                        }

                        // The same index is used for editErrors as for the options. Each error
                        // branch replaces the content description set above with the error message
                        // itself.
                        when (state.editErrors[index]) {
                            TerminalTippingPredefinedOptionsViewModel.EditError.NONE -> {
                                field.resetState()
                                field.contentDescription = getString(
                                    R.string.touch_settings_tipping_predefined_option_content_desc,
                                    index + 1,
                                    option,
                                )
                            }
                            TerminalTippingPredefinedOptionsViewModel.EditError.EMPTY -> {
                                getString(R.string.touch_settings_tipping_modal_field_error).let {
                                    field.setErrorState(it)
                                    field.contentDescription = it
                                }
                            }
                            TerminalTippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_LOW -> {
                                getString(R.string.touch_settings_tipping_gratuity_too_low, state.maxPercentage).let {
                                    field.setErrorState(it)
                                    field.contentDescription = it
                                }
                            }
                            TerminalTippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_HIGH -> {
                                getString(R.string.touch_settings_tipping_gratuity_too_high, state.maxPercentage).let {
                                    field.setErrorState(it)
                                    field.contentDescription = it
                                }
                            }
                        }
                    }

                // Confirm stays disabled while any option has an error; an empty error list leaves
                // it enabled.
                confirm.isEnabled = state.editErrors.all { it == TerminalTippingPredefinedOptionsViewModel.EditError.NONE }
            }
        }

        // Presses count only when focus is on an option field's edit text; otherwise they are
        // ignored.
        keypad.setKeyPadPressListener { pad ->
            (view.findFocus() as? TextInputEditText)?.let { textInputEditText ->
                val ottoTextField = getFocusedOttoTextField(textInputEditText)
                if (ottoTextField != null) {
                    // The field is found by its view id, giving positions 0 to 2, the same indices
                    // the state uses.
                    val indexOf = optionFields.map(OttoTextField::getId).indexOf(ottoTextField.id)

                    viewModel.intent(
                        TerminalTippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(
                            pad.type,
                            indexOf,
                            pad.value,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returning a BottomSheetDialog is what the show listener relies on when it casts the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        BottomSheetDialog(requireContext(), R.style.TouchSettingsBottomSheetDialog)

    companion object {
        // The class's simple name, available for use as the fragment tag.
        val TAG = TerminalTippingSettingsModalFragment::class.java.simpleName

        fun newInstance(): TerminalTippingSettingsModalFragment =
            TerminalTippingSettingsModalFragment()
    }
}
