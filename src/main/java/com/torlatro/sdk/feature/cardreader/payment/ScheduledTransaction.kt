/*
 * Holds the amount, reference and features value of a transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal class ScheduledTransaction(
        val amount: Long,
        val reference: TransactionReference,
        val features: Long,
)
