/*
 * Inflates a layout holding a due-date and a delivery-date OttoTextField and sets them up from XML
 * attributes read through OttoDatePickerAttributes: hints, content descriptions, type and initial
 * state. datePickerType controls whether the delivery field is shown, and the text accessors
 * expose both fields to callers that read or write dates.
 */
package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.widget.LinearLayout
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

/**
 * The date fields a date picker fills: the due date, and for a range also the delivery date.
 * OttoDatePickerBuilder reads the type and the typed dates and writes the picked ones back.
 */
class OttoDatePickerComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Initialised before the init block, since property initializers and init run in declaration
     * order.
     */
    private val attributes = OttoDatePickerAttributes(context.obtainStyledAttributes(attrs, R.styleable.OttoDatePickerComponent))
    val dueDateField: OttoTextField
    val deliverDateField: OttoTextField

    /**
     * The declaration assigns the backing field without running the setter; init assigns it again
     * to apply visibility.
     */
    var datePickerType: OttoDatePickerType = attributes.datePickerType
        set(value) {
            field = value
            // Only RANGE shows the delivery field.
            deliverDateField.setVisibilityVisibleOrGone(value == OttoDatePickerType.RANGE)
        }

    val dueDateTextEditable: Editable? get() = dueDateField.getTextEditable()
    val deliverDateTextEditable: Editable? get() = deliverDateField.getTextEditable()

    init {
        // Attaches the layout to this view, which the findViewById calls below need.
        inflate(context, R.layout.component_date_picker, this)
        dueDateField = findViewById(R.id.date_picker_due_date)
        deliverDateField = findViewById(R.id.date_picker_delivery_date)
        // Must follow the findViewById calls because the setter touches deliverDateField.
        datePickerType = attributes.datePickerType
        dueDateField.setHintText(attributes.dueDateHintText)
        deliverDateField.setHintText(attributes.deliveryDateHintText)
        dueDateField.setTextFieldContentDescription(attributes.dueDateHintTextFieldContentDescription)
        deliverDateField.setTextFieldContentDescription(attributes.deliveryDateHintTextFieldContentDescription)
        dueDateField.setRightIconContentDescription(attributes.rightIconContentDescription)
        contentDescription = attributes.groupContentDescription
        // ERROR marks only the due-date field; DISABLED sets both fields.
        when (attributes.datePickerState) {
            OttoDatePickerState.ERROR -> dueDateField.setErrorState(attributes.datePickerErrorText)
            OttoDatePickerState.DISABLED -> listOf(dueDateField, deliverDateField).forEach {
                // Both the disabled flag and setDisabledState are applied to each field.
                it.disabled = true
                it.setDisabledState()
            }
            OttoDatePickerState.DEFAULT -> Unit
        }
    }

    fun setDueDateText(text: String?) = dueDateField.setTextValue(text)

    fun setDeliverDateText(text: String?) = deliverDateField.setTextValue(text)
}
