/*
 * Holds one transaction's state as an immutable value and produces changed copies of it. Every
 * property is a constructor val. markCanceled and each mutate overload build a fresh instance that
 * passes every field through and replaces only the ones it targets, so the receiver never changes
 * and callers must keep the returned TransactionInfo. Only the amount-and-gratuity overload
 * derives new values, by rebuilding the total and its breakdown, and only the accessibility
 * overload can throw. A constructor field with a default value that is left out of any of the
 * seven copy calls silently resets to that default in the copy.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.Amount
import com.torlatro.sdk.AmountBreakdown
import com.torlatro.sdk.Gratuity
import com.torlatro.sdk.LocationAddress
import com.torlatro.sdk.PaymentIntent
import com.torlatro.sdk.SoftDescriptor
import com.torlatro.sdk.TotalAmounts
import com.torlatro.sdk.TransactionMetadata
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType

import java.util.Currency
import java.util.UUID

/**
 * @suppress
 */
internal class PayPalOrderTransactionInfoImpl(
    override val id: UUID,
    override val amounts: TotalAmounts,
    override val currency: Currency,
    override val reference: TransactionReference,
    override val paymentConfiguration: PaymentConfiguration,
    override val gratuity: GratuityInfo,
    override val installmentOption: InstallmentOption? = null,
    override val restartOnTimeout: Boolean = false,
    override val cardEntryStatus: CardEntryStatus = CardEntryStatus.None,
    override val isCanceled: Boolean = false,
    override val isInstalmentsEnabled: Boolean = true,
    override val isAuthInFlowEnabled: Boolean = true,
    override val cvm: Cvm = Cvm.Unknown,
    override val accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
    override val readerPaymentProperties: ReaderPaymentProperties,
    override val processingMode: ProcessingMode = ProcessingMode.ONLINE,
    override val paypalClientMetadataId: String,
    override val transactionMetadata: TransactionMetadata?,
    override val authorizationRequestId: UUID,
    override val softDescriptor: SoftDescriptor? = null,
    override val paymentIntent: PaymentIntent = PaymentIntent.Capture,
    override val locationAddress: LocationAddress? = null,
    override val offlineFallbackTimeout: Long,
) : TransactionInfo, PayPalOrderTxPurchaseInfo {
    /**
     * Sets isCanceled to true and copies everything else. Every other copy here passes isCanceled
     * through unchanged and none sets it to false, so once an instance is canceled, all copies
     * made from it stay canceled. Calling this again yields an equal state.
     */
    override fun markCanceled(): TransactionInfo = PayPalOrderTransactionInfoImpl(
        id = id,
        amounts = amounts,
        currency = currency,
        reference = reference,
        paymentConfiguration = paymentConfiguration,
        gratuity = gratuity,
        installmentOption = installmentOption,
        restartOnTimeout = restartOnTimeout,
        cardEntryStatus = cardEntryStatus,
        isCanceled = true,
        isInstalmentsEnabled = isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled,
        cvm = cvm,
        accessibilityMode = accessibilityMode,
        readerPaymentProperties = readerPaymentProperties,
        processingMode = processingMode,
        paypalClientMetadataId = paypalClientMetadataId,
        transactionMetadata = transactionMetadata,
        authorizationRequestId = authorizationRequestId,
        softDescriptor = softDescriptor,
        paymentIntent = paymentIntent,
        locationAddress = locationAddress,
        offlineFallbackTimeout = offlineFallbackTimeout,
    )

    /**
     * Replaces installmentOption with a non-null value. No overload here sets it back to null, so
     * once an option is chosen it can only be swapped for another.
     */
    override fun mutate(installmentOption: InstallmentOption): TransactionInfo = PayPalOrderTransactionInfoImpl(
        id = id,
        amounts = amounts,
        currency = currency,
        reference = reference,
        paymentConfiguration = paymentConfiguration,
        gratuity = gratuity,
        installmentOption = installmentOption,
        restartOnTimeout = restartOnTimeout,
        cardEntryStatus = cardEntryStatus,
        isCanceled = isCanceled,
        isInstalmentsEnabled = isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled,
        cvm = cvm,
        accessibilityMode = accessibilityMode,
        readerPaymentProperties = readerPaymentProperties,
        processingMode = processingMode,
        paypalClientMetadataId = paypalClientMetadataId,
        transactionMetadata = transactionMetadata,
        authorizationRequestId = authorizationRequestId,
        softDescriptor = softDescriptor,
        paymentIntent = paymentIntent,
        locationAddress = locationAddress,
        offlineFallbackTimeout = offlineFallbackTimeout,
    )

    /**
     * Replaces the total with the given amount and stores the given gratuity, adjusting only the
     * tip inside the breakdown. The order and tax parts of the breakdown are carried over as they
     * are.
     */
    override fun mutate(
        amount: Long,
        gratuity: GratuityInfo,
    ): TransactionInfo = run {
        // Only a concrete gratuity value changes the tip, and it is priced in the existing total's
        // currency. For NotRequested or Requested the previous tip is kept. For example,
        // GratuityInfo.Value(200) with a USD total gives a tip of Amount(200, USD).
        val tip =
            when (gratuity) {
                is GratuityInfo.Value -> Gratuity.GratuityAmount(Amount(gratuity.amount, amounts.total.currency))
                is GratuityInfo.NotRequested,
                is GratuityInfo.Requested,
                -> amounts.breakdown.tip
            }

        // The rebuilt breakdown differs from the old one only in tip, so an earlier order or tax
        // amount survives any number of gratuity updates.
        val breakdown =
            AmountBreakdown(
                order = amounts.breakdown.order, // order amount is kept unchanged
                tip = tip,
                tax = amounts.breakdown.tax,
            )
        // The new total is taken as given and is not summed from the breakdown. Its currency comes
        // from the old total, not from the separate currency property. this.amounts is required
        // because the local val shadows the property. For example, amount 1500 on a USD total
        // yields Amount(1500, USD).
        val amounts = TotalAmounts(Amount(amount, this.amounts.total.currency), breakdown)

        // Inside this call, amounts refers to the local rebuilt value and gratuity to the method
        // parameter, so both replace the current ones, while every other argument is read from the
        // receiver.
        PayPalOrderTransactionInfoImpl(
            id = id,
            amounts = amounts,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode,
            paypalClientMetadataId = paypalClientMetadataId,
            transactionMetadata = transactionMetadata,
            authorizationRequestId = authorizationRequestId,
            softDescriptor = softDescriptor,
            paymentIntent = paymentIntent,
            locationAddress = locationAddress,
            offlineFallbackTimeout = offlineFallbackTimeout,
        )
    }

    /**
     * Replaces only cardEntryStatus and carries every other field over unchanged.
     */
    override fun mutate(cardEntryStatus: CardEntryStatus): TransactionInfo = PayPalOrderTransactionInfoImpl(
        id = id,
        amounts = amounts,
        currency = currency,
        reference = reference,
        paymentConfiguration = paymentConfiguration,
        gratuity = gratuity,
        installmentOption = installmentOption,
        restartOnTimeout = restartOnTimeout,
        cardEntryStatus = cardEntryStatus,
        isCanceled = isCanceled,
        isInstalmentsEnabled = isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled,
        cvm = cvm,
        accessibilityMode = accessibilityMode,
        readerPaymentProperties = readerPaymentProperties,
        processingMode = processingMode,
        paypalClientMetadataId = paypalClientMetadataId,
        transactionMetadata = transactionMetadata,
        authorizationRequestId = authorizationRequestId,
        softDescriptor = softDescriptor,
        paymentIntent = paymentIntent,
        locationAddress = locationAddress,
        offlineFallbackTimeout = offlineFallbackTimeout,
    )

    /**
     * Replaces only the cardholder verification value and carries every other field over
     * unchanged.
     */
    override fun mutate(cvm: Cvm): TransactionInfo = PayPalOrderTransactionInfoImpl(
        id = id,
        amounts = amounts,
        currency = currency,
        reference = reference,
        paymentConfiguration = paymentConfiguration,
        gratuity = gratuity,
        installmentOption = installmentOption,
        restartOnTimeout = restartOnTimeout,
        cardEntryStatus = cardEntryStatus,
        isCanceled = isCanceled,
        isInstalmentsEnabled = isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled,
        cvm = cvm,
        accessibilityMode = accessibilityMode,
        readerPaymentProperties = readerPaymentProperties,
        processingMode = processingMode,
        paypalClientMetadataId = paypalClientMetadataId,
        transactionMetadata = transactionMetadata,
        authorizationRequestId = authorizationRequestId,
        softDescriptor = softDescriptor,
        paymentIntent = paymentIntent,
        locationAddress = locationAddress,
        offlineFallbackTimeout = offlineFallbackTimeout,
    )

    /**
     * Maps the requested mode type and its config to an AccessibilityMode, replacing any earlier
     * mode. A config of the wrong type throws AssertionError, naming both config and mode, so no
     * copy is produced.
     */
    override fun mutate(
        accessibilityMode: AccessibilityModeType,
        config: AccessibilityModeConfig,
    ): TransactionInfo = PayPalOrderTransactionInfoImpl(
        id = id,
        amounts = amounts,
        currency = currency,
        reference = reference,
        paymentConfiguration = paymentConfiguration,
        gratuity = gratuity,
        installmentOption = installmentOption,
        restartOnTimeout = restartOnTimeout,
        cardEntryStatus = cardEntryStatus,
        isCanceled = isCanceled,
        isInstalmentsEnabled = isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled,
        cvm = cvm,
        accessibilityMode =
            when (accessibilityMode) {
                // This when is an expression with no else branch, so it must cover every
                // AccessibilityModeType case. A new case stops compilation until a branch is added
                // here.
                AccessibilityModeType.HighContrast ->
                    AccessibilityMode.HighContrast(config as? HighContrastModeType ?: throw AssertionError("Not supported config $config for mode $accessibilityMode"))

                // As with high contrast, a config that fails the as? cast reaches the elvis branch
                // and throws instead of falling back to a default.
                AccessibilityModeType.Speech -> AccessibilityMode.SpeechMode(config as? HighContrastModeType ?: throw AssertionError("Not supported config $config for mode $accessibilityMode"))
            },
        readerPaymentProperties = readerPaymentProperties,
        processingMode = processingMode,
        paypalClientMetadataId = paypalClientMetadataId,
        transactionMetadata = transactionMetadata,
        authorizationRequestId = authorizationRequestId,
        softDescriptor = softDescriptor,
        paymentIntent = paymentIntent,
        locationAddress = locationAddress,
        offlineFallbackTimeout = offlineFallbackTimeout,
    )

    /**
     * The parameter is named configuration but is stored as paymentConfiguration. Every other
     * field is copied unchanged.
     */
    override fun mutate(configuration: PaymentConfiguration): TransactionInfo = PayPalOrderTransactionInfoImpl(
        id = id,
        amounts = amounts,
        currency = currency,
        reference = reference,
        paymentConfiguration = configuration,
        gratuity = gratuity,
        installmentOption = installmentOption,
        restartOnTimeout = restartOnTimeout,
        cardEntryStatus = cardEntryStatus,
        isCanceled = isCanceled,
        isInstalmentsEnabled = isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled,
        cvm = cvm,
        accessibilityMode = accessibilityMode,
        readerPaymentProperties = readerPaymentProperties,
        processingMode = processingMode,
        paypalClientMetadataId = paypalClientMetadataId,
        transactionMetadata = transactionMetadata,
        authorizationRequestId = authorizationRequestId,
        softDescriptor = softDescriptor,
        paymentIntent = paymentIntent,
        locationAddress = locationAddress,
        offlineFallbackTimeout = offlineFallbackTimeout,
    )
}
