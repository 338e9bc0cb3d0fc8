/*
 * Fields shared by every approved payload, all nullable; being sealed, its implementations must
 * share this package and module.
 */
package com.torlatro.sdk.feature.cardreader.payment

sealed interface TransactionApprovedPayload {

    val applicationIdentifier: String?

    val applicationName: String?

    val authorizationCode: String?

    val cardPaymentEntryMode: String?

    val cardLastDigits: String?

    val cardType: String?

    val maskedPan: String?

    val state: String?

    val localTransactionId: String?

    val tsi: String?

    val tvr: String?

    val cardholderVerificationMethod: String?
}
