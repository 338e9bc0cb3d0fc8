/*
 * Declares persistent running totals of offline payments, one count and one amount. Insert and
 * delete hooks adjust them, syncWithDatabase overwrites them, and create returns the
 * SharedPreferences-backed implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.limitation

import android.content.Context

const val TOTAL_COUNT_KEY = "offline-payment-total-count"
const val TOTAL_AMOUNT_KEY = "offline-payment-total-amount"

interface OfflineLimitationsStorage {

    val totalCount: Long
    val totalAmount: Long

    fun onTransactionInserted(txAmount: Long)
    fun onTransactionDeleted(txAmount: Long)
    fun onDeclinedTransactionInserted()
    fun onDeclinedTransactionDeleted()

    fun syncWithDatabase(totalCount: Long, totalAmount: Long)
    fun reset()

    companion object {
        fun create(context: Context): OfflineLimitationsStorage =
            OfflineLimitationsStorageImpl(context)
    }
}
