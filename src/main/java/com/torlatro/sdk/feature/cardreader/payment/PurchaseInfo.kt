/*
 * Defines the read-only data shared by every purchase request; because it is sealed, its
 * implementations must live in this module and package.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import java.util.UUID

sealed interface PurchaseInfo {
    val id: UUID
    val reference: TransactionReference
    val gratuity: GratuityInfo
    val accessibilityMode: AccessibilityMode
    val processingMode: ProcessingMode
    val isInstalmentsEnabled: Boolean
    val isAuthInFlowEnabled: Boolean
    val readerPaymentProperties: ReaderPaymentProperties

    val restartOnTimeout: Boolean
}
