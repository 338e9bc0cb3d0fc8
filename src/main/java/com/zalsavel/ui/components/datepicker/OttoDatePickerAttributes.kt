/*
 * Reads the date picker's styleable attributes once, in the constructor, and keeps them as mutable
 * properties. The type and state integers are converted through their enums' findByValue, while
 * the text and content description attributes are copied as strings. Every read happens inside one
 * try block whose finally recycles the array, so the TypedArray is released whether or not a read
 * throws.
 */
package com.zalsavel.ui.components.datepicker

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

/**
 * Get date picker attributes and set value by default or value have pass
 * @param attrsTypedArray retrieved TypedArray, recycled once the attributes are read
 */
class OttoDatePickerAttributes(val attrsTypedArray: TypedArray) {
    var datePickerType: OttoDatePickerType = OttoDatePickerType.SINGLE
    var datePickerState: OttoDatePickerState = OttoDatePickerState.DEFAULT
    var dueDateHintText: String? = null
    var deliveryDateHintText: String? = null
    var datePickerErrorText: String? = null
    var dueDateHintTextFieldContentDescription: String? = null
    var deliveryDateHintTextFieldContentDescription: String? = null
    var rightIconContentDescription: String? = null
    var groupContentDescription: String? = null

    init {
        try {
            // If dp_type is absent, getInt returns SINGLE.value, so findByValue receives the same
            // choice the field starts with.
            datePickerType =
                OttoDatePickerType
                    .findByValue(
                        attrsTypedArray.getInt(
                            R.styleable.OttoDatePickerComponent_dp_type,
                            OttoDatePickerType.SINGLE.value
                        )
                    )
            // A missing dp_state falls back the same way, to DEFAULT.value.
            datePickerState =
                OttoDatePickerState
                    .findByValue(
                        attrsTypedArray.getInt(
                            R.styleable.OttoDatePickerComponent_dp_state,
                            OttoDatePickerState.DEFAULT.value
                        )
                    )
            // TypedArray.getString returns null for an attribute that is not set, so each text
            // field below stays null unless it is given in XML.
            dueDateHintText =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_dueDateHintTextField)
            deliveryDateHintText =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextField)
            datePickerErrorText =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_errorText)
            dueDateHintTextFieldContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_dueDateHintTextFieldContentDescription)
            deliveryDateHintTextFieldContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextFieldContentDescription)
            rightIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_rightIconContentDescription)
            groupContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_groupContentDescription)
        } finally {
            // After recycle the array must not be read again, even though it stays reachable
            // through the attrsTypedArray property.
            attrsTypedArray.recycle()
        }
    }
}
