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
        reference?.get("gratuityAmount")?.toLong()
    } catch (e: NumberFormatException) {
        null
    }

    // For TransactionReferenceImpl, prepareInternal returns the same instance.
    return TransactionResultPayloadImpl(
            amount = amount(),
            gratuityAmount = gratuityAmount,
            cardType = cardType,
            tsi = tsi,
            cardPaymentEntryMode = cardPaymentEntryMode,
            cardholderVerificationMethod = cardholderVerificationMethod,
            tvr = tvr,
            cardIssuingBank = cardIssuingBank,
            maskedPan = maskedPan,
            applicationName = applicationName,
            applicationIdentifier = applicationIdentifier,
            authorizationCode = authorizationCode,
            installmentAmount = installmentAmount,
            nrOfInstallments = nrOfInstallments,
            mxFiid = mxFiid,
            mxCardType = mxCardType,
            mxPaymentMethodCode = mxPaymentMethodCode,
            cardHash = cardHash,
            reference = reference?.prepareInternal(this),
            referenceNumber = referenceNumber,
            cardPaymentUUID = cardPaymentUUID,
            localTransactionId = localTransactionId
    )
}
