package com.zalsavel.ui.components.textfield

/** The tf_state attribute's values, in this order. */
enum class OttoTextFieldState {
    DEFAULT,
    SUCCESS,
    ERROR,
    DISABLED;

    companion object {
        fun findByValue(value: Int): OttoTextFieldState = values().getOrNull(value) ?: DEFAULT
    }
}
