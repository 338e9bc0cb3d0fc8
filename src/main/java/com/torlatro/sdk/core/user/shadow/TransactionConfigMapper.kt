/*
 * Turns a TransactionConfigShadow into a TransactionConfig, converting each nested entry with the
 * injected entry mapper and defaulting missing fields to empty or zero.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfig

class TransactionConfigMapper(private val transactionConfigEntryMapper: TransactionConfigEntryMapper = TransactionConfigEntryMapper()) {
    /**
     * Currency and type keys pass through unchanged, and only the entry values are converted.
     */
    fun map(from: TransactionConfigShadow) = TransactionConfig(
        allConfigs = from.configByCurrency?.mapValues { (currencyId, configEntry) ->
            configEntry.mapValues { (type, entry) -> transactionConfigEntryMapper.map(from = entry) }
        } ?: emptyMap(),
        sessionIdleTimeMs = from.paymentSessionMaxIdleTimeMs ?: 0L,
        supportedReadersMethods = from.supportedReaders ?: emptySet(),
    )
}
