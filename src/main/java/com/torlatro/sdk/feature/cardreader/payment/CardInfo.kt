package com.torlatro.sdk.feature.cardreader.payment

/**
 * Provides access to information about the presented card
 */
public class CardInfo(
    /**
     * The card-holder name
     */
    public val cardHolderName: String,

    /**
     * The last digits of the card number
     */
    public val cardLastDigits: String,

    /**
     * The card type
     */
    public val cardType: String,
)
