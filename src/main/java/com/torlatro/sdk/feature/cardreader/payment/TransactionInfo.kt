/*
 * Holds the state of a card-reader payment once a PaymentConfiguration is attached, on top of the
 * purchase data from PurchaseInfo. The two companion factories pick the concrete type.
 * createTorlatro builds a LegacyTransactionInfoImpl from one amount and an explicit currency.
 * createOrder builds a PayPalOrderTransactionInfoImpl from TotalAmounts and reads the currency
 * from amounts.total. Later changes go through the mutate overloads and markCanceled, which return
 * the TransactionInfo that callers carry forward.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.LocationAddress
import com.torlatro.sdk.PaymentIntent
import com.torlatro.sdk.SoftDescriptor
import com.torlatro.sdk.TotalAmounts
import com.torlatro.sdk.TransactionMetadata
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import java.util.Currency
import java.util.UUID

/**
 * Because it is sealed, every implementation must sit in this module and package, so a when over
 * TransactionInfo can be exhaustive without an else branch.
 */
sealed interface TransactionInfo : PurchaseInfo {
	val currency: Currency
	val paymentConfiguration: PaymentConfiguration
	val installmentOption: InstallmentOption?
	val cvm: Cvm?
	val isCanceled: Boolean
	val cardEntryStatus: CardEntryStatus

	/**
	 * Every mutate overload and markCanceled returns a TransactionInfo rather than Unit, so
	 * callers should keep the returned value instead of relying on the receiver.
	 */
	fun mutate(
		amount: Long,
		gratuity: GratuityInfo
	): TransactionInfo

	fun mutate(configuration: PaymentConfiguration): TransactionInfo
	fun mutate(installmentOption: InstallmentOption): TransactionInfo
	fun mutate(cvm: Cvm): TransactionInfo
	fun mutate(cardEntryStatus: CardEntryStatus): TransactionInfo
	fun markCanceled(): TransactionInfo

	fun mutate(
		accessibilityMode: AccessibilityModeType,
		config: AccessibilityModeConfig
	): TransactionInfo

	companion object {
		/**
		 * The defaults describe an online sale with no restart on timeout, instalments on,
		 * auth-in-flow off, cvm Unknown and no accessibility mode requested, so callers pass only
		 * what differs.
		 */
		internal fun createTorlatro(
			id: UUID,
			amount: Long,
			currency: Currency,
			reference: TransactionReference,
			configuration: PaymentConfiguration,
			gratuity: GratuityInfo,
			restartOnTimeout: Boolean = false,
			isInstalmentsEnabled: Boolean = true,
			isAuthInFlowEnabled: Boolean = false,
			cvm: Cvm = Cvm.Unknown,
			accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
			readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default(),
			processingMode: ProcessingMode = ProcessingMode.ONLINE
		): TransactionInfo {
			// Named arguments cover every field except the bare null, which binds by position to
			// the constructor's seventh parameter, so reordering LegacyTransactionInfoImpl's
			// parameters changes what receives it.
			return LegacyTransactionInfoImpl(
				id = id,
				amount = amount,
				currency = currency,
				reference = reference,
				paymentConfiguration = configuration,
				gratuity = gratuity,
				null,
				restartOnTimeout = restartOnTimeout,
				isInstalmentsEnabled = isInstalmentsEnabled,
				isAuthInFlowEnabled = isAuthInFlowEnabled,
				cvm = cvm,
				readerPaymentProperties = readerPaymentProperties,
				accessibilityMode = accessibilityMode,
				processingMode = processingMode,
			)
		}

		/**
		 * There is no currency parameter, so the currency of amounts.total decides it.
		 * offlineFallbackTimeout has no default and must be given. The default for
		 * authorizationRequestId, UUID.randomUUID(), is evaluated on each call, so two orders
		 * built without an ID get different ones.
		 */
		fun createOrder(
			id: UUID,
			amounts: TotalAmounts,
			reference: TransactionReference,
			configuration: PaymentConfiguration,
			gratuity: GratuityInfo,
			restartOnTimeout: Boolean = false,
			isInstalmentsEnabled: Boolean = true,
			isAuthInFlowEnabled: Boolean = false,
			cvm: Cvm = Cvm.Unknown,
			accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
			readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default(),
			processingMode: ProcessingMode = ProcessingMode.ONLINE,
			paypalClientMetadataId: String = "",
			transactionMetadata: TransactionMetadata? = null,
			authorizationRequestId: UUID = UUID.randomUUID(),
			softDescriptor: SoftDescriptor? = null,
			paymentIntent: PaymentIntent = PaymentIntent.Capture,
			locationAddress: LocationAddress? = null,
			offlineFallbackTimeout: Long,
		): TransactionInfo {
			// As in createTorlatro, the unnamed null is matched by position to the seventh
			// constructor parameter.
			return PayPalOrderTransactionInfoImpl(
				id = id,
				amounts = amounts,
				currency = amounts.total.currency,
				reference = reference,
				paymentConfiguration = configuration,
				gratuity = gratuity,
				null,
				restartOnTimeout = restartOnTimeout,
				isInstalmentsEnabled = isInstalmentsEnabled,
				isAuthInFlowEnabled = isAuthInFlowEnabled,
				cvm = cvm,
				readerPaymentProperties = readerPaymentProperties,
				accessibilityMode = accessibilityMode,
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
	}
}
