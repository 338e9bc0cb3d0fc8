/*
 * Bundles into one immutable value the data kept about an offline payment that was declined: raw
 * reader bytes, decline reason, amount, platform, location, session id and the storages it relates
 * to.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.meta.Platform

import java.util.UUID

/**
 * As a data class its equals compares the ByteArray lists element by element, and arrays compare
 * by reference, not by content.
 */
data class DeclinedOfflineTransaction(
    val userConfig: UserConfig?,
    val transactionReference: TransactionReference,
    val readerEvent: List<ByteArray>,
    val descriptors: List<ByteArray>,
    val declineReason: MerchantDeclineReason,
    val amount: Long,
    val platform: Platform,
    val declinedOfflinePaymentStorage: DeclinedOfflinePaymentStorage,
    val offlineLimitationsStorage: OfflineLimitationsStorage,
    val retentionSeconds: Long,
    val location: LocationData?,
    val paymentSessionId: UUID
)
