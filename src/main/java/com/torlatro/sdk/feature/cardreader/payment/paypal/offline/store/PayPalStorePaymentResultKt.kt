/*
 * Maps each storage-layer failure reason one to one onto a public offline transaction failure
 * reason, passing the same translations to every variant.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Maps the internal store payment failure to public offline transaction failure reason.
 */
internal fun PayPalStorePaymentFailureReason.toOfflineTransactionFailureReason(
    translations: Translations,
): OfflineTransactionFailureReason =
    when (this) {
        // The when has no else branch, so adding a value to the enum stops compilation until this
        // mapping gets a matching branch.
        PayPalStorePaymentFailureReason.INVALID_DATA -> OfflineTransactionFailureReason.OfflineStoreInvalidData(translations = translations)
        PayPalStorePaymentFailureReason.DUPLICATE_PAYMENT -> OfflineTransactionFailureReason.OfflinePaymentDuplicated(translations = translations)
        PayPalStorePaymentFailureReason.ENCRYPTION_FAILED -> OfflineTransactionFailureReason.OfflineEncryptionFailed(translations = translations)
        PayPalStorePaymentFailureReason.DATABASE_ERROR -> OfflineTransactionFailureReason.OfflineDatabaseError(translations = translations)
    }
