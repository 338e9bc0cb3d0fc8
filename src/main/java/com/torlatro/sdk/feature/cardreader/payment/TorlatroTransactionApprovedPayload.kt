package com.torlatro.sdk.feature.cardreader.payment

/**
 * Approval of an online (or stored offline) card payment, as the backend's datecs chip, swipe or contactless reply
 * returns it. Arguments follow the order of TransactionApprovedPayloadParser.
 */
class TorlatroTransactionApprovedPayload(
    override val state: String,
    val result: String,
    val amount: Long,
    val signatureRequired: Boolean,
    val signatureOptional: Boolean,
    val signaturePermissive: Boolean,
    val cardHolderName: String?,
    override val cardLastDigits: String?,
    override val applicationIdentifier: String?,
    val cardHash: String?,
    val referenceNumber: String?,
    override val cardType: String?,
    override val tsi: String?,
    override val cardPaymentEntryMode: String?,
    override val cardholderVerificationMethod: String?,
    override val tvr: String?,
    val cardIssuingBank: String?,
    override val maskedPan: String?,
    override val applicationName: String?,
    override val authorizationCode: String?,
    val cardPaymentUUID: String?,
    val suggestionEmail: String?,
    val suggestionPhone: String?,
    val suggestionPhoneCountryCode: String?,
    val installmentAmount: Long,
    val nrOfInstallments: Int,
    val mxFiid: String?,
    val mxCardType: String?,
    val mxPaymentMethodCode: Int?,
    val reference: TransactionReference,
    override val localTransactionId: String = "",
    val localTransactionTime: Long? = null,
) : TransactionApprovedPayload
