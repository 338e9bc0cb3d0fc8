package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.meta.Platform

/**
 * Offline PayPal transaction that has been declined, together with its decline reason.
 */
internal data class PayPalDeclinedOfflineTransaction (
    val userConfig: UserConfig,
    val transactionInfo: PayPalOrderTxPurchaseInfo,
    val readerEvent: List<ByteArray>,
    val descriptors: List<ByteArray>,
    val declineReason: MerchantDeclineReason,
    val amount: Long,
    val platform: Platform,
    val declinedOfflinePaymentStorage: PayPalDeclinedOfflinePaymentStorage,
    val offlineLimitationsStorage: OfflineLimitationsStorage,
    val retentionSeconds: Long,
    val location: LocationData?,
    val orderRequest: String
)
