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
 * never requested and the gift card field is always empty.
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
    withSignature = false,
    aid = offlineReceiptData.aid,
    arn = offlineReceiptData.referenceNumber,
    cardType = offlineReceiptData.cardType,
    tsi = offlineReceiptData.tsi,
    cem = offlineReceiptData.cem?.toString(),
    cvmString = offlineReceiptData.cvm?.toString(),
    tvr = offlineReceiptData.tvr,
    maskedPan = offlineReceiptData.maskPan,
    applicationName = offlineReceiptData.applicationName,
    giftCard = "",
    references = references,
    localTransactionId = localTransactionId,
    localTransactionTime = localTransactionTime
)

internal fun createPayPalTransactionApprovedPayload(
    localTransactionId: String,
    amount: Amount,
    offlineReceiptData: OfflineReceiptData
): PayPalTransactionApprovedPayload {
    return PayPalTransactionApprovedPayload(
        paymentStatus = "OFFLINE_APPROVED",
        amount = amount.toApiAmount(),
        gratuityAmount = amount.extractGratuityAmount(),
        aid = offlineReceiptData.aid,
        applicationName = offlineReceiptData.applicationName,
        cardType = offlineReceiptData.cardType,
        last4 = offlineReceiptData.maskPan?.takeLast(4),
        cvm = offlineReceiptData.cvm?.toApiCvm(),
        cem = offlineReceiptData.cem?.toApiEntryMode(),
        pan = offlineReceiptData.maskPan,
        tsi = offlineReceiptData.tsi,
        tvr = offlineReceiptData.tvr,
        localTransactionId = localTransactionId,
        isOfflineTransaction = true
    )
}

/**
 * The when is exhaustive, so a new verification method will not compile until it gets an API name.
 * Offline and online PIN both report as "PIN".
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
    // Swipe is reported to the API as "MAGSTRIPE", not under its enum name.
    OfflineReceiptData.PaymentEntryMode.SWIPE -> "MAGSTRIPE"
}
