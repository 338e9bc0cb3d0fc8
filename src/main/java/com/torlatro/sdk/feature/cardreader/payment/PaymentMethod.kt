package com.torlatro.sdk.feature.cardreader.payment

/**
 * An enum value representing payment method used for financial transactions.
 */
enum class PaymentMethod {

    /**
     * EMV payment method
     */
    Chip,

    /**
     * Magnetic stripe payment method.
     */
    Swipe,

    /**
     * Contactless payment method.
     */
    Contactless

}
