package com.torlatro.sdk.feature.cardreader.payment

/**
 * An App available to pay with.
 */
public interface CardPaymentApp {
    /**
     * Integer identifying the [CardPaymentApp]
     */
    public val id: Int

    /**
     * Name shown to the user
     */
    public val name: String
}
