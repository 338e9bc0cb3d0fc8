/*
 * Holds the values describing one PayPal order purchase on a card reader as an immutable data
 * class implementing PayPalOrderTxPurchaseInfo, so equality, hashing and copy are derived from
 * every constructor property.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.LocationAddress
import com.torlatro.sdk.PaymentIntent
import com.torlatro.sdk.SoftDescriptor
import com.torlatro.sdk.TotalAmounts
import com.torlatro.sdk.TransactionMetadata
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import java.util.UUID

/**
 * When omitted, restartOnTimeout is false, instalments and auth-in-flow are enabled, accessibility
 * is NotRequested, paymentIntent is Capture, and softDescriptor and locationAddress are null.
 * Because defaulted and required parameters alternate, callers need named arguments to skip a
 * default while still passing later values such as offlineFallbackTimeout.
 */
data class PayPalOrderPurchaseInfoImpl(
    override val id: UUID,
    override val amounts: TotalAmounts,
    override val reference: TransactionReference,
    override val readerPaymentProperties: ReaderPaymentProperties,
    override val processingMode: ProcessingMode,
    override val gratuity: GratuityInfo,
    override val restartOnTimeout: Boolean = false,
    override val isInstalmentsEnabled: Boolean = true,
    override val isAuthInFlowEnabled: Boolean = true,
    override val accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
    override val paypalClientMetadataId: String,
    override val transactionMetadata: TransactionMetadata?,
    override val authorizationRequestId: UUID,
    override val softDescriptor: SoftDescriptor? = null,
    override val paymentIntent: PaymentIntent = PaymentIntent.Capture,
    override val locationAddress: LocationAddress? = null,
    override val offlineFallbackTimeout: Long,
) : PayPalOrderTxPurchaseInfo
