/*
 * Holds the purchase details for a legacy payment as an immutable value, with defaults for the
 * instalment, authorisation and timeout-restart toggles and for the accessibility mode.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import java.util.UUID

/**
 * As a data class, equality and copy() cover all ten properties; unlike the transaction info, it
 * carries no currency.
 */
internal data class LegacyPurchaseInfoImpl(
    override val id: UUID,
    override val amount: Long,
    override val reference: TransactionReference,
    override val gratuity: GratuityInfo,
    override val restartOnTimeout: Boolean = false,
    override val isInstalmentsEnabled: Boolean = true,
    override val isAuthInFlowEnabled: Boolean = true,
    override val accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
    override val readerPaymentProperties: ReaderPaymentProperties,
    override val processingMode : ProcessingMode
) : LegacyTxPurchaseInfo
