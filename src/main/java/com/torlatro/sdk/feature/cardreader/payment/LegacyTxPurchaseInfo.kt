/*
 * Declares the purchase view used by the legacy payment flow, which adds an amount to
 * PurchaseInfo, and gives a factory that builds the plain purchase value.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import java.util.UUID

/**
 * Being sealed, this interface can be implemented only within its own module and package.
 */
internal sealed interface LegacyTxPurchaseInfo: PurchaseInfo {
    val amount: Long
    companion object {
        /**
         * Every argument is required, so the defaults declared on the implementation never apply
         * through this factory.
         */
        internal fun create(
            id: UUID,
            amount: Long,
            reference: TransactionReference,
            gratuity: GratuityInfo,
            restartOnTimeout: Boolean,
            isInstalmentsEnabled: Boolean,
            isAuthInFlowEnabled: Boolean,
            accessibilityMode: AccessibilityMode,
            readerPaymentProperties: ReaderPaymentProperties,
            processingMode: ProcessingMode
        ): LegacyTxPurchaseInfo = LegacyPurchaseInfoImpl(
            id, amount, reference, gratuity, restartOnTimeout, isInstalmentsEnabled, isAuthInFlowEnabled, accessibilityMode, readerPaymentProperties, processingMode
        )
    }
}
