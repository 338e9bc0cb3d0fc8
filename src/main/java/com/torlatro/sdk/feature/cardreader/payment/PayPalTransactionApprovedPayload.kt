/*
 * Holds the details of an approved card reader transaction, exposing the shared approval fields
 * through the TransactionApprovedPayload overrides while keeping amounts, adjustment data and the
 * offline flag internal to the module.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.Amount

class PayPalTransactionApprovedPayload(
    override val state: String?,
    internal val amount: Amount?,
    internal val gratuityAmount: Amount? = null,
    override val applicationIdentifier: String? = null,
    override val applicationName: String? = null,
    override val authorizationCode: String? = null,
    override val cardType: String? = null,
    override val cardLastDigits: String? = null,
    override val cardholderVerificationMethod: String? = null,
    override val cardPaymentEntryMode: String? = null,
    override val maskedPan: String? = null,
    override val tsi: String? = null,
    override val tvr: String? = null,
    internal val authorizationAdjustmentEligibility: Boolean? = null,
    internal val maximumCaptureThreshold: Amount? = null,
    override val localTransactionId: String? = null,
    internal val isOffline: Boolean? = false

): TransactionApprovedPayload {
    /**
     * Mutable and not a constructor parameter, so it stays null unless it is set after the payload
     * is built.
     */
    internal var postOnlineAuthError: PostOnlineAuthError? = null
}
