/*
 * Copies a decoded entry's minimum, maximum and PAN pattern into the entity, field by field.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfigEntry

class TransactionConfigEntryMapper {
    fun map(from: TransactionConfigEntryShadow): TransactionConfigEntry =
        TransactionConfigEntry(from.minTransactionAmount, from.maxTransactionAmount, from.cardHolderEntryPanRegex)
}
