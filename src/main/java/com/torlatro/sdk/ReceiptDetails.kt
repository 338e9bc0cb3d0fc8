package com.torlatro.sdk

/**
 * What the receipt of a card payment prints.
 */
data class ReceiptDetails(
    val amount: Long,
    val cardType: String?,
    val lastDigits: String?,
    val accountNumber: String?,
    val paymentEntryMode: String?,
    val identifier: String?,
    val applicationName: String?,
    val tsi: String?,
    val tvr: String?,
    val authorizationCode: String?,
    val cardholderVerificationMethod: String?,
)

/**
 * A payment application on the card, for the cardholder to choose from.
 */
data class PaymentApp(val name: String)
