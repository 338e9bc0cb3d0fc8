/*
 * Holds the state of one legacy card transaction and changes it only by building new instances.
 * Every change method copies all sixteen constructor values into a fresh object, replaces the one
 * or two values it targets, and leaves the receiver untouched. Callers must therefore keep the
 * returned TransactionInfo, because the old reference keeps the previous state. The same object
 * also serves as the purchase info for the legacy flow.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import java.util.Currency
import java.util.UUID

/**
 * This is not a data class, so there is no generated equals or copy(). Each of the seven change
 * methods lists every constructor argument by hand, so a new property must be passed through in
 * all of them or it falls back to its default.
 */
internal class LegacyTransactionInfoImpl(
        override val id: UUID,
        override val amount: Long,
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
        override val processingMode: ProcessingMode = ProcessingMode.ONLINE
) : TransactionInfo, LegacyTxPurchaseInfo {

    /**
     * Sets isCanceled to true and copies everything else. Calling it on an already cancelled
     * instance gives an equal but distinct object.
     */
    override fun markCanceled(): TransactionInfo {
        return LegacyTransactionInfoImpl(
            id, amount, currency, reference,
            paymentConfiguration, gratuity, installmentOption,
            restartOnTimeout, cardEntryStatus, isCanceled = true, isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled, cvm = cvm, accessibilityMode = accessibilityMode, readerPaymentProperties = readerPaymentProperties, processingMode = processingMode
        )
    }

    /**
     * The parameter is non-null, so this can set or replace the instalment option but never clear
     * it back to null.
     */
    override fun mutate(installmentOption: InstallmentOption): TransactionInfo {
        return LegacyTransactionInfoImpl(
                id, amount, currency, reference,
                paymentConfiguration, gratuity, installmentOption, restartOnTimeout,
                cardEntryStatus, isCanceled, isInstalmentsEnabled, isAuthInFlowEnabled = isAuthInFlowEnabled, cvm = cvm, accessibilityMode = accessibilityMode, readerPaymentProperties = readerPaymentProperties, processingMode = processingMode

        )
    }

    /**
     * Replaces amount and gratuity together and keeps the currency, so the new amount is read in
     * the same currency. No relation between the two values is checked, so passing 1000 with any
     * gratuity yields exactly those values.
     */
    override fun mutate(
        amount: Long,
        gratuity: GratuityInfo
    ): TransactionInfo = LegacyTransactionInfoImpl(
        id = id, amount = amount, currency, reference, paymentConfiguration,
        gratuity = gratuity, installmentOption = this.installmentOption,
        restartOnTimeout = this.restartOnTimeout, cardEntryStatus = this.cardEntryStatus,
        isCanceled = this.isCanceled, isInstalmentsEnabled = this.isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled, cvm = cvm, accessibilityMode = accessibilityMode, readerPaymentProperties = readerPaymentProperties, processingMode = processingMode
    )

    /**
     * Replaces only the card entry status; cancellation and every other field carry over.
     */
    override fun mutate(cardEntryStatus: CardEntryStatus): TransactionInfo {
        return LegacyTransactionInfoImpl(
                id, amount, currency, reference,
                paymentConfiguration, gratuity, installmentOption, restartOnTimeout,
                cardEntryStatus, isCanceled, isInstalmentsEnabled, isAuthInFlowEnabled = isAuthInFlowEnabled, cvm = cvm, accessibilityMode = accessibilityMode, readerPaymentProperties = readerPaymentProperties, processingMode = processingMode
        )
    }

    /**
     * Replaces only the cardholder verification method value and copies all the other fields
     * unchanged.
     */
    override fun mutate(cvm: Cvm): TransactionInfo {
        return LegacyTransactionInfoImpl(
                id, amount, currency, reference,
                paymentConfiguration, gratuity, installmentOption, restartOnTimeout,
                cardEntryStatus, isCanceled, isInstalmentsEnabled, isAuthInFlowEnabled = isAuthInFlowEnabled, cvm = cvm, accessibilityMode = accessibilityMode, readerPaymentProperties = readerPaymentProperties, processingMode = processingMode
        )
    }

    /**
     * Only a HighContrastModeType config is accepted, and it is wrapped for either mode. Any other
     * config throws AssertionError rather than returning, so callers must pass that config type.
     */
    override fun mutate(
        accessibilityMode: AccessibilityModeType,
        config: AccessibilityModeConfig
    ): TransactionInfo = when (config) {
        is HighContrastModeType -> LegacyTransactionInfoImpl(
            id = id, amount = amount, currency = currency, reference = reference,
            paymentConfiguration = paymentConfiguration, gratuity = gratuity,
            installmentOption = this.installmentOption,
            restartOnTimeout = this.restartOnTimeout, cardEntryStatus = this.cardEntryStatus,
            isCanceled = this.isCanceled, isInstalmentsEnabled = this.isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            readerPaymentProperties = readerPaymentProperties,
            accessibilityMode = when (accessibilityMode) {
                // Used as an expression, this when must be exhaustive, so a new
                // AccessibilityModeType value will not compile until it gets a branch here.
                AccessibilityModeType.HighContrast -> AccessibilityMode.HighContrast(config)
                // Speech mode receives the same high-contrast config object as the HighContrast
                // branch.
                AccessibilityModeType.Speech -> AccessibilityMode.SpeechMode(config)
            },
            processingMode = processingMode
        )

        else -> throw AssertionError("Not supported config $config for mode $accessibilityMode")
    }

    /**
     * Swaps in a new payment configuration while keeping the amount, currency and all flags.
     */
    override fun mutate(configuration: PaymentConfiguration): TransactionInfo {
        return LegacyTransactionInfoImpl(
                id, amount, currency, reference, configuration,
                gratuity, installmentOption, restartOnTimeout, cardEntryStatus,
                isCanceled, isInstalmentsEnabled, isAuthInFlowEnabled = isAuthInFlowEnabled, cvm = cvm, accessibilityMode = accessibilityMode, readerPaymentProperties = readerPaymentProperties, processingMode = processingMode
        )
    }
}
