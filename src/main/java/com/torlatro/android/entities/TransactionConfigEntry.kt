package com.torlatro.android.entities

/**
 * Amount limits of one payment type and the pattern a card number keyed in must match.
 */
interface TransactionConfigEntry {
    val minTransactionAmount: Long?
    val maxTransactionAmount: Long?
    val cardHolderEntryPanRegex: String?

    companion object : (Long?, Long?, String?) -> TransactionConfigEntry {
        override fun invoke(min: Long?, max: Long?, panRegex: String?): TransactionConfigEntry =
            TransactionConfigEntryImpl(min, max, panRegex)
    }
}

internal data class TransactionConfigEntryImpl(
    override val minTransactionAmount: Long?,
    override val maxTransactionAmount: Long?,
    override val cardHolderEntryPanRegex: String?
) : TransactionConfigEntry
