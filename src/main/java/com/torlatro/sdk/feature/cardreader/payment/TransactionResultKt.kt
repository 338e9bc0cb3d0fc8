package com.torlatro.sdk.feature.cardreader.payment

/**
 * There is no else branch, so every TransactionApprovedPayload must be one of these two types for
 * this to compile.
 */
fun TransactionApprovedPayload.toResult(): Transaction.TransactionResultPayload {
    return when (this) {
        is TorlatroTransactionApprovedPayload -> toTorlatroResult()
        is PayPalTransactionApprovedPayload -> toPayPalResult()
    }
}

private fun TorlatroTransactionApprovedPayload.toTorlatroResult(): Transaction.ResultPayload {
    // A missing or non-integer value such as "12.50" gives null instead of throwing. "1250" gives
    // 1250L.
    val gratuityAmount: Long? = try {
        reference["gratuityAmount"]?.toLong()
    } catch (e: NumberFormatException) {
        null
    }

    // For TransactionReferenceImpl, prepareInternal returns the same instance.
    return TransactionResultPayloadImpl(
            amount = amount(),
            gratuityAmount = gratuityAmount,
            cardType = cardType.orEmpty(),
            tsi = tsi.orEmpty(),
            cardPaymentEntryMode = cardPaymentEntryMode.orEmpty(),
            cardholderVerificationMethod = cardholderVerificationMethod.orEmpty(),
            tvr = tvr.orEmpty(),
            cardIssuingBank = cardIssuingBank.orEmpty(),
            maskedPan = maskedPan.orEmpty(),
            applicationName = applicationName.orEmpty(),
            applicationIdentifier = applicationIdentifier.orEmpty(),
            authorizationCode = authorizationCode.orEmpty(),
            installmentAmount = installmentAmount,
            nrOfInstallments = nrOfInstallments,
            mxFiid = mxFiid.orEmpty(),
            mxCardType = mxCardType.orEmpty(),
            mxPaymentMethodCode = mxPaymentMethodCode,
            panHash = cardHash.orEmpty(),
            reference = reference.prepareInternal(this),
            referenceNumber = referenceNumber.orEmpty(),
            transactionId = cardPaymentUUID.orEmpty(),
            localTransactionId = localTransactionId
    )
}
