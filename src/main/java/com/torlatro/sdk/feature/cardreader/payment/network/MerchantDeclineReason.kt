package com.torlatro.sdk.feature.cardreader.payment.network

/**
 * Reasons why a payment can be denied by the merchant.
 */
enum class MerchantDeclineReason {
    /**
     * Card by this AID (card type) is not accepted.
     */
    AID,

    /**
     * Terminal verification result mismatch.
     */
    TVR,

    /**
     * Transactions Status Information (TSI) mismatch.
     */
    TSI,

    /**
     * Card entry mode not accepted.
     */
    ENTRY_MODE,

    /**
     * Transaction amount is below the minimum or above the maximum for the card type.
     */
    AMOUNT,

    /**
     * Card reader returned an error message.
     */
    READER,

    /**
     * Card's application expiration date has been exceeded.
     */
    APPLICATION_EXPIRED,

    /**
     * Unknown or unspecified decline reason, such as rejection by the card-issuing authority or network.
     */
    UNKNOWN
}
