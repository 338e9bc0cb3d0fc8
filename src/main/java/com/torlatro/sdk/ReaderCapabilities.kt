package com.torlatro.sdk

/**
 * As a data class, two instances are equal exactly when all four flags match.
 */
data class ReaderCapabilities(
    val hasMagstripe: Boolean,

    /**
     * If the reader supports contactless cards
     */
    val hasContactless: Boolean,

    /**
     * If the reader supports suggesting a gratuity during payment capture
     */
    val hasGratuitySupport: Boolean,

    /**
     * A reader that's integrated with the POS and has no detachable payment terminal.
     */
    val isIntegratedReader: Boolean
)
