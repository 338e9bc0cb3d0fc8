/*
 * Converts a reader's payment configuration into an OfflineConfig, and an OfflineConfig into
 * OfflinePaymentLimits.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig

/**
 * Returns null when the receiver or its readerOfflineConfiguration is null; otherwise each missing
 * policy field becomes zero, an empty mask or list, or false.
 */
internal fun PaymentConfigurationResponse.ReaderPaymentConfiguration?.toOfflineConfig(readerModel: ReaderModel): OfflineConfig? =
    this?.readerOfflineConfiguration?.let {
        OfflineConfig(
            readerModel = readerModel,
            isAvailable = it.isAvailable,
            storageCountLimit = it.storagePolicy?.countLimit ?: 0,
            storageAmountLimit = it.storagePolicy?.amountLimit ?: 0,
            approveAmountMin = it.approvePolicy?.amountMin ?: 0,
            approveAmountMax = it.approvePolicy?.amountMax ?: 0,
            tvrMask = it.approvePolicy?.tvrMask ?: "",
            tsiMask = it.approvePolicy?.tsiMask ?: "",
            approveEntryModes = it.approvePolicy?.entryModes ?: listOf(),
            disallowedAids = it.approvePolicy?.disallowedAids ?: listOf(),
            unexpiredApplication = it.approvePolicy?.unexpiredApplication ?: false
        )
    }

/**
 * The per-transaction cap comes from approveAmountMax and the total cap from storageAmountLimit;
 * the storage count limit and the minimum approve amount are not carried over.
 */
fun OfflineConfig.toOfflinePaymentLimits() = OfflinePaymentLimits(
    maxTransactionAmount = approveAmountMax,
    maxTotalAmount = storageAmountLimit
)
