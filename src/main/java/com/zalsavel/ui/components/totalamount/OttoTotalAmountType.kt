package com.zalsavel.ui.components.totalamount

/**
 * Enum representing the type of total amount.
 *
 * @property value The integer value of the total amount type.
 */
enum class OttoTotalAmountType(val value: Int) {
    /**
     * Also the fallback for unmatched values in findByValue; keep values unique, since the first
     * match wins.
     */
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        /**
         * Finds the [OttoTotalAmountType] by its value.
         * @param value The value to look for.
         * @return The [OttoTotalAmountType] with the given value, or [STATIC] if no type matches.
         */
        fun findByValue(value: Int): OttoTotalAmountType =
            values().find { it.value == value } ?: STATIC
    }
}
