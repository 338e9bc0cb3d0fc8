/*
 * Turns the receipt data stored for an offline-approved card payment into the approved payloads
 * reported for it. One builder serves the Torlatro flow and one serves the PayPal flow. Both copy
 * the card fields straight from OfflineReceiptData, and leave null the fields that only an online
 * authorization could fill, such as authorization code or card hash. They differ in how they
 * encode verification method and entry mode: the Torlatro payload uses each value's toString, and
 * the PayPal payload uses the fixed API strings from the mappers at the end.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.receipt

import com.torlatro.sdk.feature.cardreader.payment.PayPalTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TorlatroTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.network.Amount
import com.torlatro.sdk.feature.cardreader.payment.network.extractGratuityAmount
import com.torlatro.sdk.feature.cardreader.payment.network.toApiAmount
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData

/**
 * Builds the approved payload for an offline approval from the stored receipt data. A signature is
 * never requested.
 */
internal fun createOfflineApprovedPayload(
    transactionInfo: TransactionInfo,
    offlineReceiptData: OfflineReceiptData,
    localTransactionId: String,
    references: TransactionReference,
    localTransactionTime: Long
) = TorlatroTransactionApprovedPayload(
    state = "state",
    result = "result",
    amount = transactionInfo.amount(),
    signatureRequired = false,
    signatureOptional = false,
    signaturePermissive = false,
    cardHolderName = null,
    cardLastDigits = null,
    applicationIdentifier = offlineReceiptData.aid,
    cardHash = null,
    referenceNumber = offlineReceiptData.referenceNumber,
    cardType = offlineReceiptData.cardType,
    tsi = offlineReceiptData.tsi,
    cardPaymentEntryMode = offlineReceiptData.cem?.toString(),
    cardholderVerificationMethod = offlineReceiptData.cvm?.toString(),
    tvr = offlineReceiptData.tvr,
    cardIssuingBank = null,
    maskedPan = offlineReceiptData.maskPan,
    applicationName = offlineReceiptData.applicationName,
    authorizationCode = null,
    cardPaymentUUID = null,
    suggestionEmail = null,
    suggestionPhone = null,
    suggestionPhoneCountryCode = null,
    installmentAmount = 0,
    nrOfInstallments = 0,
    mxFiid = null,
    mxCardType = null,
    mxPaymentMethodCode = null,
    reference = references,
    localTransactionId = localTransactionId,
    localTransactionTime = localTransactionTime
)

/**
 * Derives the last digits from the masked PAN instead of leaving them null. A masked PAN ending in
 * 1234 gives "1234", a string shorter than four characters is kept whole, and a missing PAN gives
 * null. Amount and gratuity both come from the same Amount, through toApiAmount and
 * extractGratuityAmount.
 */
internal fun createPayPalTransactionApprovedPayload(
    localTransactionId: String,
    amount: Amount,
    offlineReceiptData: OfflineReceiptData
): PayPalTransactionApprovedPayload {
    // State and isOffline are fixed, so every payload built here is reported as an offline
    // approval.
    return PayPalTransactionApprovedPayload(
        state = "OFFLINE_APPROVED",
        amount = amount.toApiAmount(),
        gratuityAmount = amount.extractGratuityAmount(),
        applicationIdentifier = offlineReceiptData.aid,
        applicationName = offlineReceiptData.applicationName,
        cardType = offlineReceiptData.cardType,
        cardLastDigits = offlineReceiptData.maskPan?.takeLast(4),
        cardholderVerificationMethod = offlineReceiptData.cvm?.toApiCvm(),
        cardPaymentEntryMode = offlineReceiptData.cem?.toApiEntryMode(),
        maskedPan = offlineReceiptData.maskPan,
        tsi = offlineReceiptData.tsi,
        tvr = offlineReceiptData.tvr,
        localTransactionId = localTransactionId,
        isOffline = true
    )
}

/**
 * Both PIN variants collapse to "PIN", so the API cannot tell offline PIN from online PIN. The
 * when has no else branch, so a new verification method must be mapped here before the code
 * compiles.
 */
internal fun OfflineReceiptData.CardVerificationMethod.toApiCvm(): String = when (this) {
    OfflineReceiptData.CardVerificationMethod.OFFLINE_PIN,
    OfflineReceiptData.CardVerificationMethod.ONLINE_PIN -> "PIN"
    OfflineReceiptData.CardVerificationMethod.SIGNATURE -> "SIGNATURE"
    OfflineReceiptData.CardVerificationMethod.ON_DEVICE -> "ON_DEVICE"
    OfflineReceiptData.CardVerificationMethod.NO_CVM -> "NONE"
}

internal fun OfflineReceiptData.PaymentEntryMode.toApiEntryMode(): String = when (this) {
    OfflineReceiptData.PaymentEntryMode.CHIP -> "CHIP"
    OfflineReceiptData.PaymentEntryMode.CONTACTLESS -> "CONTACTLESS"
    // Swipe is reported under the API name "MAGSTRIPE", not under its own name.
    OfflineReceiptData.PaymentEntryMode.SWIPE -> "MAGSTRIPE"
}
