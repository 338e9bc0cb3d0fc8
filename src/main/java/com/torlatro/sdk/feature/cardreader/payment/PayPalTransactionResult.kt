/*
 * Converts an approved payload into the public result payload by copying its fields across one to
 * one.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * State, gratuityAmount and localTransactionId are not carried over, and postOnlineAuthError is
 * reduced to its name, staying null when no error was set.
 */
fun PayPalTransactionApprovedPayload.toPayPalResult(): Transaction.PayPalResultPayload =
    PayPalTransactionResultPayloadImpl(
        amount = amount,
        applicationIdentifier = applicationIdentifier,
        applicationName = applicationName,
        authorizationCode = authorizationCode,
        cardType = cardType,
        cardLastDigits = cardLastDigits,
        cardholderVerificationMethod = cardholderVerificationMethod,
        cardPaymentEntryMode = cardPaymentEntryMode,
        maskedPan = maskedPan,
        tsi = tsi,
        tvr = tvr,
        authorizationAdjustmentEligibility = authorizationAdjustmentEligibility,
        maximumCaptureThreshold = maximumCaptureThreshold,
        isOffline = isOffline,
        postOnlineAuthError = postOnlineAuthError?.name
    )
