/*
 * Maps integer attribute values to image size options; an unknown value falls back to SIZE_DEFAULT
 * rather than failing.
 */
package com.zalsavel.ui.components.emptystate

enum class EmptyStateImageSizes(
    val value: Int
) {
    SIZE_SMALL(0),
    SIZE_MEDIUM(1),
    SIZE_LARGE(2),
    SIZE_DEFAULT(3);

    companion object {
        fun findByValue(value: Int) = values().find {
            it.value == value
        } ?: SIZE_DEFAULT
    }
}
