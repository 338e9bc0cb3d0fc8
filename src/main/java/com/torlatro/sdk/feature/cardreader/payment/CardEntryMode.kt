package com.torlatro.sdk.feature.cardreader.payment

/**
 * Represents modes available for card entry at the current moment
 */
public enum class CardEntryMode {
    /**
     * Card can be scanned contactless.
     */
    Contactless,

    /**
     * Card can be inserted into the contact reader.
     */
    Chip,

    /**
     * Customer can swipe a card through the reader.
     */
    Magstripe,
}
