/*
 * Serializable limits on transaction amounts, with an optional card-holder PAN regex.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class TransactionConfigEntry(
    val minTransactionAmount: Long?,
    val maxTransactionAmount: Long?,
    val cardHolderEntryPanRegex: String? = null,
)
