/*
 * Maps integer attribute values to three spinner sizes, falling back to SIZE_MEDIUM for unknown
 * values.
 */
package com.zalsavel.ui.components.loader

enum class LoaderSpinnerSizes(val value: Int) {
    SIZE_SMALL(0),
    SIZE_MEDIUM(1),
    SIZE_LARGE(2),

    ;

    companion object {
        fun findByValue(value: Int): LoaderSpinnerSizes {
            return values().firstOrNull { it.value == value } ?: SIZE_MEDIUM
        }
    }
}
