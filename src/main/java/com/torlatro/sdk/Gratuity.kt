package com.torlatro.sdk

/**
 * Represents a gratuity configuration that can be provided to the payment flow.
 * The Gratuity type allows for different ways of handling tips in the payment process.
 */
sealed class Gratuity {

    /**
     * Configures an amount to be used as the gratuity for the transaction.
     *
     * @property gratuityAmount The amount to be used as gratuity, specified in [Amount]
     */
    data class GratuityAmount(
        val gratuityAmount: Amount,
    ) : Gratuity()

    /**
     * Enables and configures tipping functionality on the card reader.
     *
     * @property configuration The [CardReaderTippingConfiguration] defining the tipping style and options
     */
    class ReaderTipping(
        val configuration: CardReaderTippingConfiguration,
    ) : Gratuity()

    /**
     * No gratuity will be applied to the transaction.
     */
    object None : Gratuity()
}
