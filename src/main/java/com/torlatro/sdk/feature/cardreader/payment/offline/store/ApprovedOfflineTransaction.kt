/*
 * Carries, as one immutable value, what is needed to record an approved offline payment: reader
 * and transaction details, raw authorisation event bytes, both storages to write into, receipt
 * data, a retention period in seconds, optional user config and location, and the payment session
 * ID.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.meta.Platform
import java.util.UUID

/**
 * The generated equals and hashCode compare onlineAuthEvent's ByteArray elements by identity, so
 * two instances with equal byte contents in separate arrays are not equal.
 */
internal data class ApprovedOfflineTransaction(
    val userConfig: UserConfig?,

    val readerInfo: CardReaderInfo,
    val transactionInfo: TransactionInfo,
    val txConfig: TransactionConfig,
    val platform: Platform,
    val onlineAuthEvent: List<ByteArray>,

    val offlinePaymentStorage: OfflinePaymentStorage,
    val offlineLimitationsStorage: OfflineLimitationsStorage,

    val offlineReceiptData: OfflineReceiptData,
    val retentionSeconds: Long,
    val location: LocationData?,
    val paymentSessionId: UUID
) {
}
