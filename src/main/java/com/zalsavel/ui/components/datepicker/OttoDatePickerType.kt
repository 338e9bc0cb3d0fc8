package com.zalsavel.ui.components.datepicker

/** dp_type: one date, or a range of two. */
enum class OttoDatePickerType(val value: Int) {
    SINGLE(0),
    RANGE(1);

    companion object {
        fun findByValue(value: Int) = values().find { it.value == value } ?: SINGLE
    }
}

/** dp_state of the date fields. */
enum class OttoDatePickerState(val value: Int) {
    DEFAULT(0),
    ERROR(1),
    DISABLED(2);

    companion object {
        fun findByValue(value: Int) = values().find { it.value == value } ?: DEFAULT
    }
}
