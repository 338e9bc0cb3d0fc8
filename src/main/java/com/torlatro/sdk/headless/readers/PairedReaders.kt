/*
 * Holds a set of paired readers with an updating flag. INACTIVE is the idle, empty state, and
 * active builds the live state from a list.
 */
package com.torlatro.sdk.headless.readers

data class PairedReaders(
    val updating: Boolean,
    val readers: Set<PairedReader>
) {
    companion object {

        val INACTIVE = PairedReaders(
                false,
                setOf()
        )

        /**
         * toSet drops any reader equal to an earlier one and keeps the first-seen order.
         */
        fun active(readers: List<PairedReader>) = PairedReaders(
                true,
                readers.toSet()
        )
    }
}
