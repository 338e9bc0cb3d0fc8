package com.torlatro.sdk.feature.cardreader.payment

/**
 * Used together with [CardEntryMode] to display errors to users during payment.
 */
public enum class CardEntryStatus {
    /**
     * No status applied
     */
    None,

    /**
     * Another card should be tried.
     */
    TryAnotherCard,

    /**
     * The chip of the card has to be presented.
     */
    PresentChip,

    /**
     * A strong customer authentication challenge is in progress.
     */
    ScaChallenge,

    /**
     * Cardholder verification on the customer's device is required.
     */
    OnDeviceCVMRequired,
}
