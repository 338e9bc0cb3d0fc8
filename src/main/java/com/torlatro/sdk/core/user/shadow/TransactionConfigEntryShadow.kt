/*
 * Describes one transaction config entry, with amount limits and a card-holder PAN pattern,
 * decoded by kotlinx.serialization from uppercase keys.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an absent key decodes without error.
 */
@Serializable
data class TransactionConfigEntryShadow(
    @SerialName("MIN_TRANSACTION_AMOUNT")
    val minTransactionAmount: Long? = null,
    @SerialName("MAX_TRANSACTION_AMOUNT")
    val maxTransactionAmount: Long? = null,
    @SerialName("CARD_HOLDER_ENTRY_PAN_REGEX")
    val cardHolderEntryPanRegex: String? = null
)
