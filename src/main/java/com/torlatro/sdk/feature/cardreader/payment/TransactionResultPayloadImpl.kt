package com.torlatro.sdk.feature.cardreader.payment

import kotlinx.parcelize.Parcelize

/** Result of an approved card payment as handed to the host. */
@Parcelize
internal data class TransactionResultPayloadImpl(
    override val amount: Long,
    override val gratuityAmount: Long?,
    override val cardType: String,
    override val tsi: String,
    override val cardPaymentEntryMode: String,
    override val cardholderVerificationMethod: String,
    override val tvr: String,
    override val cardIssuingBank: String,
    override val maskedPan: String,
    override val applicationName: String,
    override val applicationIdentifier: String,
    override val authorizationCode: String,
    override val installmentAmount: Long,
    override val nrOfInstallments: Int,
    override val mxFiid: String,
    override val mxCardType: String,
    override val mxPaymentMethodCode: Int?,
    override val panHash: String,
    override val reference: TransactionReference,
    override val referenceNumber: String,
    override val transactionId: String,
    override val localTransactionId: String,
) : Transaction.ResultPayload
