/*
 * Carries, as one immutable value, the inputs handed over together for an offline PayPal
 * transaction: user, reader and order details, two storage objects, receipt data, a retention time
 * in seconds, an optional location and the order request text.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.meta.Platform

/**
 * The generated equals and hashCode compare the arrays in onlineAuthEvent by reference, so two
 * copies holding equal bytes in distinct ByteArray instances are not equal.
 */
internal data class PayPalApprovedOfflineTransaction(
    val userConfig: UserConfig,
    val readerInfo: CardReaderInfo,
    val transactionInfo: PayPalOrderTxPurchaseInfo,
    val txConfig: TransactionConfig,
    val platform: Platform,
    val onlineAuthEvent: List<ByteArray>,
    val offlinePaymentStorage: PayPalOfflinePaymentStorage,
    val offlineLimitationsStorage: OfflineLimitationsStorage,
    val offlineReceiptData: OfflineReceiptData,
    val retentionSeconds: Long,
    val location: LocationData?,
    val orderRequest: String
)
