/*
 * A select field that shows an OttoTextField whose edit text cannot be typed into; tapping it
 * opens an OttoSelectOptionsDialogFragment built from the current option list. Construction reads
 * styled attributes, inflates a small or regular layout and then configures the text field. The
 * dialog reports choices back through onItemsSelected, which writes the option names into the
 * field and notifies the single or multiple listener only for user clicks. A tap shows nothing
 * until setSelectOptionList has supplied options, and saved state carries the field text and the
 * option list in a Bundle.
 */
package com.zalsavel.ui.components.select

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.util.AttributeSet
import android.util.SparseArray
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.extentions.getAppCompatActivity
import com.torlatro.internallibgenerator.R

class OttoSelect @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.style.OttoSelect
) : ConstraintLayout(
    context, attrs, defStyleAttr
), OttoSelectOptionsDialogFragment.OnDialogItemSelected {
    /**
     * Set by initAttributes during init; any method reading it before that would throw because it
     * is lateinit.
     */
    private lateinit var componentAttributes: OttoSelectAttributes
    private lateinit var attributes: TypedArray
    private var selectOptionList: OttoSelectOptionList? = null
    private var selectOptionsDialog: OttoSelectOptionsDialogFragment? = null
    /**
     * Looked up by id on every access, so it only resolves after inflateViews has added the
     * layout.
     */
    val selectTextField: OttoTextField
        get() = findViewById(R.id.select_text_field)
    private var selectOptionsDialogTitle: String? = null
    private var multiCtaText: String? = null
    private var isMultiSelect: Boolean = false
    private var onSingleItemClickedListener: OnSingleItemClicked? = null
    private var onMultipleItemsSelectedListener: OnMultipleItemsSelected? = null
    private var selectedItems: List<OttoSelectOption> = emptyList()
    private var selectType: OttoSelectType = OttoSelectType.SINGLE
    private var selectButtonOnTouchListener: () -> Unit = { onSelectFieldClicked() }
    private var navigationIconContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var helperText: String? = null

    init {
        attributes = context.obtainStyledAttributes(attrs, R.styleable.OttoSelect)
        attributes.recycle()
        // Order matters: inflateViews reads componentAttributes.isSmall, and initUI reaches views
        // through selectTextField, which only exist after inflation.
        initAttributes(attrs)
        inflateViews(context)
        initUI()
    }

    /**
     * Replaces the list and, when at least one option is already SELECTED, shows it in the field
     * without notifying listeners.
     */
    fun setSelectOptionList(options: OttoSelectOptionList) {
        selectOptionList = options
        setSelectAdapter()
    }

    fun getSelectOptionList(): OttoSelectOptionList? {
        return this.selectOptionList
    }

    /**
     * Returns an empty list rather than null when no option list has been set.
     */
    fun getSelectedOptions() =
        selectOptionList?.selectOptions?.filter { it.state == OttoSelectOptionState.SELECTED }
            ?: emptyList()

    fun getSelectComponentDialog(): OttoSelectOptionsDialogFragment? {
        return selectOptionsDialog
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoSelect
        )
        componentAttributes = OttoSelectAttributes(typedArray)
    }

    /**
     * Inflate the view, using the layout corresponding to the component size attribute
     */
    private fun inflateViews(context: Context) {
        if (componentAttributes.isSmall) {
            inflate(context, R.layout.component_select_small, this)
        } else {
            inflate(context, R.layout.component_select, this)
        }
    }

    /**
     * Initialize the UI components, using attribute values if present or their default values otherwise
     */
    private fun initUI() {
        selectTextField.apply {
            setHintText(componentAttributes.hintText)
            setTfcDisabled(componentAttributes.isDisabled)
            setRequestFocus(componentAttributes.requestFocus)
            setHelperText(componentAttributes.helperText)
            setPlaceHolderText(componentAttributes.placeHolderText)
            setSelectType(componentAttributes.selectType)

            // The trailing arrow is tinted with the iconDefault color resolved from this context.
            val rightIcon = R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m
            val rightIconColor = ContextCompat.getColor(context, R.color.iconDefault)
            setRightIconWithTint(rightIcon, rightIconColor)

            // With focus, cursor and input type disabled, a tap gives a click instead of a caret
            // or soft keyboard, so the click listener below can open the dialog.
            editTextView.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                isCursorVisible = false
                inputType = InputType.TYPE_NULL
                setOnTouchOpenSelectListener(this)
            }

        }
        // The dialog title defaults to the hint text until setSelectOptionsDialogTitle replaces
        // it.
        selectOptionsDialogTitle = componentAttributes.hintText
        setMultiCtaText(componentAttributes.multiCtaText)
        setSelectComponentContentDescription(componentAttributes.contentDescription)
        setNavigationIconContentDescription(componentAttributes.navigationIconContentDescription)
        setCTAContentDescription(componentAttributes.ctaContentDescription)
        setDisabledState()
    }

    /**
     * Only MULTIPLE counts as multi-select; SINGLE and SINGLE_RADIO_BUTTON both leave
     * isMultiSelect false.
     */
    fun setSelectType(selectType: OttoSelectType) {
        this.selectType = selectType
        this.isMultiSelect = selectType == OttoSelectType.MULTIPLE
    }

    fun setMultiCtaText(multiCtaText: String?) {
        this.multiCtaText = multiCtaText
    }

    private fun setSelectAdapter() {
        selectOptionList?.let { optionList ->
            if (optionList.selectOptions.any { it.state == OttoSelectOptionState.SELECTED }) {
                initDefaultOptions(optionList)
            }
        }
    }

    /**
     * Validates preselected options and shows them. For non-multi types, two SELECTED options give
     * a count of 2, so takeIf keeps it and the exception is thrown; a count of 1 becomes null and
     * passes.
     */
    private fun initDefaultOptions(selectOptions: OttoSelectOptionList) {
        if (!isMultiSelect) {
            selectOptions.selectOptions.count { it.state == OttoSelectOptionState.SELECTED }.takeIf { value -> value > 1 }
                ?.let {
                    throw IllegalArgumentException("Single select can not have multiple selected options")
                }
        }

        val selectedValues = selectOptions.selectOptions.filter { option ->
            option.state == OttoSelectOptionState.SELECTED
        }

        // Passing false updates only the text and icon, so preselection does not look like a user
        // click to listeners.
        onItemsSelected(selectedValues, false)
    }

    private fun initSelectListDialogFragment() {
        // Without an AppCompatActivity behind the context nothing happens. Any earlier dialog is
        // dismissed first; if no option list is set, no new dialog replaces it.
        context.getAppCompatActivity()?.supportFragmentManager?.let { fragmentManager ->
            selectOptionsDialog?.dismiss()
            selectOptionList?.let { options ->
                selectOptionsDialog = OttoSelectOptionsDialogFragment.newInstance(
                    selectOptions = options.selectOptions,
                    selectOptionsDialogTitle = selectOptionsDialogTitle,
                    multiCtaText = multiCtaText,
                    selectType = selectType,
                    navigationIconContentDescription,
                    ctaContentDescription,
                    this
                )
                selectOptionsDialog?.let { dialog ->
                    if (!dialog.isAdded) {
                        // Runs queued fragment transactions, including the dismissal above, before
                        // the new dialog is shown under the DIALOG tag.
                        fragmentManager.executePendingTransactions()
                        dialog.show(fragmentManager, DIALOG)
                    }
                }
            }
        }
    }

    fun setText(text: String) {
        selectTextField.setTextValue(text)
    }

    fun setHelperText(helperText: CharSequence?) { selectTextField.setHelperText(helperText) }

    fun setDisabledState() { selectTextField.setDisabledState() }

    fun setErrorState(errorTextResource: Int) { selectTextField.setErrorState(errorTextResource) }

    fun resetState() {
        selectTextField.resetState()
    }

    /**
     * Replaces the click listener that opens the dialog, so calling this with the default empty
     * block makes taps do nothing.
     */
    fun setSelectButtonOnTouchListener(block: () -> Unit = {}) {
        selectButtonOnTouchListener = block
        selectTextField.editTextView.setOnClickListener { block() }
    }

    fun setSelectOptionsDialogTitle(selectOptionsDialogTitle: String) {
        this.selectOptionsDialogTitle = selectOptionsDialogTitle
    }

    private fun setOnTouchOpenSelectListener(editTextView: TextInputEditText) {
        editTextView.setOnClickListener {
            onSelectFieldClicked()
        }
    }

    private fun onSelectFieldClicked() {
        initSelectListDialogFragment()
    }

    /**
     * Update the item icon on the left part of the select field.
     * Used only for SINGLE widgets
     */
    private fun setItemIcon(iconResId: Int?) {

        // A null icon leaves any existing left icon unchanged, and only the SINGLE type gets one;
        // SINGLE_RADIO_BUTTON does not.
        iconResId?.let {
            if (selectType == OttoSelectType.SINGLE) {
                val iconDefaultColor =
                    ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme)
                selectTextField.setLeftIconWithTint(iconResId, iconDefaultColor)
            }
        }
    }

    /**
     * Update the widget with the given items and notify the listeners
     */
    private fun initItemsSelected(options: List<OttoSelectOption>) {
        // Renders like onItemsSelected but always notifies the matching listener.
        when (selectType) {
            OttoSelectType.SINGLE, OttoSelectType.SINGLE_RADIO_BUTTON -> {
                if (options.isNotEmpty()) {
                    setText(options[0].name)
                    setItemIcon(options[0].iconResId)
                    onSingleItemClickedListener?.singleItemClicked(options[0])
                }
            }
            OttoSelectType.MULTIPLE -> {
                setText(options.joinToString { it.name })
                onMultipleItemsSelectedListener?.multipleItemsSelected(options)
            }
            else -> {}
        }
    }

    /**
     * Single types use only the first option, and an empty list leaves the text as it was.
     * MULTIPLE joins names with ", ", so A and B become "A, B", and an empty list clears the text.
     * withClickEvent controls whether listeners hear about it.
     */
    override fun onItemsSelected(options: List<OttoSelectOption>, withClickEvent: Boolean) {
        when (selectType) {
            OttoSelectType.SINGLE, OttoSelectType.SINGLE_RADIO_BUTTON -> {
                if (options.isNotEmpty()) {
                    setText(options[0].name)
                    setItemIcon(options[0].iconResId)

                    if (withClickEvent) onSingleItemClickedListener?.singleItemClicked(options[0])
                }
            }
            OttoSelectType.MULTIPLE -> {
                setText(options.joinToString { it.name })
                if (withClickEvent) onMultipleItemsSelectedListener?.multipleItemsSelected(options)
            }
            else -> {}
        }
    }

    fun setOnSingleItemClickedListener(listener: OnSingleItemClicked) {
        onSingleItemClickedListener = listener
    }

    fun setOnMultipleItemsSelectedListener(listener: OnMultipleItemsSelected) {
        onMultipleItemsSelectedListener = listener
    }

    fun setNavigationIconContentDescription(navigationIconContentDescription: String?) {
        this.navigationIconContentDescription = navigationIconContentDescription
    }

    fun setCTAContentDescription(ctaContentDescription: String?) {
        this.ctaContentDescription = ctaContentDescription
    }

    fun setSelectComponentContentDescription(contentDescription: String?) {
        this.contentDescription = contentDescription
    }

    /**
     * Only this view's own state is frozen, so children do not save state by their ids; the field
     * text travels in this view's bundle instead.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * Wraps the parent state together with the displayed text and the option list, which may be
     * null.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
        bundle.putString(PARAM_OPTION_VALUE, selectTextField.text)
        bundle.putParcelable(PARAM_OPTIONS_VALUE, selectOptionList)

        return bundle
    }

    /**
     * Restores the text first, then reapplies the option list, which may overwrite the text with
     * the names of SELECTED options. Any non-Bundle state goes straight to the parent.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {

        if (state is Bundle) {
            selectTextField.setTextValue(state.getString(PARAM_OPTION_VALUE))
            (state.getParcelable(PARAM_OPTIONS_VALUE) as? OttoSelectOptionList)?.let {
                setSelectOptionList(it)
            }

            super.onRestoreInstanceState(state.getParcelable(PARAM_SUPER_STATE))

            return
        }

        super.onRestoreInstanceState(state)
    }

    companion object {

        private const val PARAM_SUPER_STATE = "superState"
        private const val PARAM_OPTION_VALUE = "optionValue"
        private const val PARAM_OPTIONS_VALUE = "optionsValue"
        /**
         * Fragment tag used when showing the options dialog.
         */
        private const val DIALOG = "OttoSelectOptionsDialogFragment"
    }

    /**
     * Called with the first selected option, and only when the selection came with a click event.
     */
    interface OnSingleItemClicked {
        fun singleItemClicked(option: OttoSelectOption)
    }

    /**
     * Receives the full list of selected options for MULTIPLE, and only when a click event is
     * flagged.
     */
    interface OnMultipleItemsSelected {
        fun multipleItemsSelected(selectedOptions: List<OttoSelectOption>)
    }
}
