package com.torlatro.android.entities

/**
 * Transaction limits per currency and per payment type, the idle time after which a payment
 * session ends, and the card readers the account may use.
 */
interface TransactionConfig {
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>
    val sessionIdleTimeMs: Long
    val supportedReaders: Set<String>

    companion object : (Map<CurrencyId, Map<String, TransactionConfigEntry>>, Long, Set<String>) -> TransactionConfig {
        override fun invoke(
            allConfigs: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
            sessionIdleTimeMs: Long,
            supportedReadersMethods: Set<String>
        ): TransactionConfig = TransactionConfigImpl(allConfigs, sessionIdleTimeMs, supportedReadersMethods)
    }
}

internal data class TransactionConfigImpl(
    override val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
    override val sessionIdleTimeMs: Long,
    override val supportedReaders: Set<String>
) : TransactionConfig
