/*
 * Gives uniform access to purchase data whichever PurchaseInfo subtype is in hand, and rebuilds a
 * purchase plus a PaymentConfiguration into a TransactionInfo. It also maps card-entry methods to
 * reader-specific strings. Fields shared by both subtypes are read directly, while order-only
 * fields are reached through safe casts that yield null for a LegacyTxPurchaseInfo. paymentUrl and
 * cardEntryMode accept only the five Datecs reader models.
 */
@file:JvmName("TransactionInfoKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.TotalAmounts
import com.torlatro.sdk.TransactionMetadata
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

internal fun PurchaseInfo.id() = id

internal fun PurchaseInfo.isPayPalTransaction(): Boolean = this is PayPalOrderTxPurchaseInfo

/**
 * The when has no else branch, so it compiles only while these two subtypes cover every
 * PurchaseInfo. For an order the charged value is amounts.total.value.
 */
internal fun PurchaseInfo.amount(): Long {
	return when (this) {
		is LegacyTxPurchaseInfo -> amount
		is PayPalOrderTxPurchaseInfo -> amounts.total.value
	}
}

/**
 * This accessor and the four after it return null for a LegacyTxPurchaseInfo, so callers must
 * handle null even where the order field itself is non-null.
 */
internal fun PurchaseInfo.orderAmounts(): TotalAmounts? {
	return (this as? PayPalOrderTxPurchaseInfo)?.amounts
}

internal fun PurchaseInfo.paypalClientMetadataId(): String? {
	return (this as? PayPalOrderTxPurchaseInfo)?.paypalClientMetadataId
}

internal fun PurchaseInfo.transactionMetadata(): TransactionMetadata? {
	return (this as? PayPalOrderTxPurchaseInfo)?.transactionMetadata
}

internal fun PurchaseInfo.authorizationRequestId(): UUID? {
	return (this as? PayPalOrderTxPurchaseInfo)?.authorizationRequestId
}

internal fun PurchaseInfo.offlineFallbackTimeout(): Long? {
	return (this as? PayPalOrderTxPurchaseInfo)?.offlineFallbackTimeout
}

internal fun PurchaseInfo.isInstalmentsEnabled() = isInstalmentsEnabled

internal fun PurchaseInfo.isAuthInFlowEnabled() = isAuthInFlowEnabled

internal fun PurchaseInfo.restartOnTimeout() = restartOnTimeout

internal fun PurchaseInfo.reference() = reference

internal fun PurchaseInfo.gratuity() = gratuity

internal fun PurchaseInfo.readerPaymentProperties() = readerPaymentProperties

internal fun PurchaseInfo.accessibilityMode() = accessibilityMode

internal fun PurchaseInfo.processingMode() = processingMode

/**
 * Rebuilds from a purchase with a new configuration. Currency comes from the configuration, and
 * cvm starts again at Unknown.
 */
// Plain-call forms, as many callers write them: amount(info) is info.amount().
@JvmName("amountOf") internal fun amount(info: PurchaseInfo) = info.amount()
@JvmName("gratuityOf") internal fun gratuity(info: PurchaseInfo) = info.gratuity
@JvmName("processingModeOf") internal fun processingMode(info: PurchaseInfo) = info.processingMode
@JvmName("accessibilityModeOf") internal fun accessibilityMode(info: PurchaseInfo) = info.accessibilityMode
@JvmName("isInstalmentsEnabledOf") internal fun isInstalmentsEnabled(info: PurchaseInfo) = info.isInstalmentsEnabled

/**
 * Here amount() resolves to the extension, which returns the amount field for this subtype. The
 * bare null binds by position to the constructor's seventh parameter.
 */
internal fun LegacyTxPurchaseInfo.toTransactionInfo(
	configuration: PaymentConfiguration
): TransactionInfo = LegacyTransactionInfoImpl(
	id = id(),
	amount = amount(),
	currency = configuration.currency,
	reference = reference(),
	paymentConfiguration = configuration,
	gratuity = gratuity(),
	null,
	restartOnTimeout = restartOnTimeout(),
	isInstalmentsEnabled = isInstalmentsEnabled(),
	isAuthInFlowEnabled = isAuthInFlowEnabled(),
	cvm = Cvm.Unknown,
	readerPaymentProperties = readerPaymentProperties(),
	accessibilityMode = accessibilityMode(),
	processingMode = processingMode(),
)

/**
 * Currency comes from configuration.currency even though amounts carry their own, whereas
 * createOrder reads amounts.total.currency, so the two routes can give different currencies for
 * the same amounts.
 */
internal fun PayPalOrderTxPurchaseInfo.toTransactionInfo(
	configuration: PaymentConfiguration
): TransactionInfo = PayPalOrderTransactionInfoImpl(
	id = id(),
	amounts = amounts,
	currency = configuration.currency,
	reference = reference(),
	paymentConfiguration = configuration,
	gratuity = gratuity(),
	null,
	restartOnTimeout = restartOnTimeout(),
	isInstalmentsEnabled = isInstalmentsEnabled(),
	isAuthInFlowEnabled = isAuthInFlowEnabled(),
	cvm = Cvm.Unknown,
	readerPaymentProperties = readerPaymentProperties(),
	accessibilityMode = accessibilityMode(),
	processingMode = processingMode(),
	paypalClientMetadataId = paypalClientMetadataId,
	transactionMetadata = transactionMetadata,
	authorizationRequestId = authorizationRequestId,
	softDescriptor = softDescriptor,
	paymentIntent = paymentIntent,
	locationAddress = locationAddress,
	offlineFallbackTimeout = offlineFallbackTimeout,
)

/**
 * These are the path strings that paymentUrl returns for Datecs models, and they are private to
 * this file.
 */
private const val DATECS_PAYMENT_SWIPE = "datecs/swipe"
private const val DATECS_PAYMENT_CHIP = "datecs/chip"
private const val DATECS_PAYMENT_CONTACTLESS = "datecs/contactless"

/**
 * Example: Chip on DatecsV2 returns "datecs/chip". Any model outside the five listed throws
 * IllegalArgumentException. The inner when has no else, so it covers exactly Swipe, Chip and
 * Contactless.
 */
internal fun PaymentMethod.paymentUrl(model: ReaderModel): String = when (model) {
	ReaderModel.DatecsV1,
	ReaderModel.DatecsV2,
	ReaderModel.DatecsV3,
	ReaderModel.DatecsTerminal2,
	ReaderModel.DatecsTouchV1 -> when (this) {
		PaymentMethod.Swipe -> DATECS_PAYMENT_SWIPE
		PaymentMethod.Chip -> DATECS_PAYMENT_CHIP
		PaymentMethod.Contactless -> DATECS_PAYMENT_CONTACTLESS
	}
	else -> throw IllegalArgumentException("Unsupported reader model $model")
}

/**
 * It repeats paymentUrl's five-model list, so supporting a new reader means updating both.
 * Example: Contactless on DatecsTouchV1 returns "CONTACTLESS_EMV".
 */
internal fun PaymentMethod.cardEntryMode(model: ReaderModel): String = when (model) {
	ReaderModel.DatecsV1,
	ReaderModel.DatecsV2,
	ReaderModel.DatecsV3,
	ReaderModel.DatecsTerminal2,
	ReaderModel.DatecsTouchV1 -> when (this) {
		PaymentMethod.Swipe -> "MAGSTRIPE"
		PaymentMethod.Chip -> "EMV"
		PaymentMethod.Contactless -> "CONTACTLESS_EMV"
	}
	else -> throw IllegalArgumentException("Unsupported reader model $model")
}
