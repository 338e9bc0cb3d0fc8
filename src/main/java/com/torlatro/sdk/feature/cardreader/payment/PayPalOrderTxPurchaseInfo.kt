/*
 * Declares the extra purchase data that a PayPal order transaction carries on top of PurchaseInfo,
 * plus an internal factory that builds an instance. The transaction class in this package
 * implements the interface alongside TransactionInfo, and the factory returns a separate
 * purchase-only implementation.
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
 * Being sealed, the interface can only be implemented within this module and package, so a when
 * over its subtypes can be exhaustive.
 */
sealed interface PayPalOrderTxPurchaseInfo : PurchaseInfo {
    val amounts: TotalAmounts
    val paypalClientMetadataId: String
    /**
     * Optional, and create defaults it to null when the caller passes none.
     */
    val transactionMetadata: TransactionMetadata?

    val authorizationRequestId: UUID
    /**
     * Nullable, and create defaults it to null, matching the transaction class's constructor
     * default.
     */
    val softDescriptor: SoftDescriptor?
    val paymentIntent: PaymentIntent
    /**
     * Nullable, with a null default in both create and the transaction class's constructor.
     */
    val locationAddress: LocationAddress?
    val offlineFallbackTimeout: Long

    /**
     * The factory is internal, so code outside the module cannot build instances through it.
     * Unlike the transaction class, it takes no currency, payment configuration, card entry
     * status, CVM or installment option.
     */
    companion object {
        /**
         * Silences the static-analysis rule against long parameter lists, since every field is
         * passed in one call.
         */
        @Suppress("LongParameterList")
        internal fun create(
            id: UUID,
            amounts: TotalAmounts,
            reference: TransactionReference,
            gratuity: GratuityInfo,
            readerPaymentProperties: ReaderPaymentProperties,
            processingMode: ProcessingMode,
            restartOnTimeout: Boolean,
            isInstalmentsEnabled: Boolean,
            isAuthInFlowEnabled: Boolean,
            accessibilityMode: AccessibilityMode,
            paypalClientMetadataId: String = "",
            transactionMetadata: TransactionMetadata? = null,
            authorizationRequestId: UUID,
            softDescriptor: SoftDescriptor? = null,
            paymentIntent: PaymentIntent = PaymentIntent.Capture,
            locationAddress: LocationAddress? = null,
            offlineFallbackTimeout: Long,
        ): PayPalOrderTxPurchaseInfo = PayPalOrderPurchaseInfoImpl(
            id = id,
            amounts = amounts,
            reference = reference,
            gratuity = gratuity,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode,
            restartOnTimeout = restartOnTimeout,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            accessibilityMode = accessibilityMode,
            paypalClientMetadataId = paypalClientMetadataId,
            transactionMetadata = transactionMetadata,
            authorizationRequestId = authorizationRequestId,
            softDescriptor = softDescriptor,
            paymentIntent = paymentIntent,
            locationAddress = locationAddress,
            offlineFallbackTimeout = offlineFallbackTimeout,
        )
    }
}
