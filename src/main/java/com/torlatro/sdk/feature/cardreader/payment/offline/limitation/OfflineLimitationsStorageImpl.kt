/*
 * Keeps the offline payment count and amount in AtomicLongs, seeded from private SharedPreferences
 * on construction. Each change writes the new value back to the same preferences. Inserts add to
 * the totals and deletes subtract from them, while declined transactions touch only the count.
 * syncWithDatabase and reset overwrite both totals.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.limitation

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.concurrent.atomic.AtomicLong

private const val PREF_NAME = "Offline-Payment-Limitations"

internal class OfflineLimitationsStorageImpl(context: Context) : OfflineLimitationsStorage {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val totalCounter: AtomicLong = AtomicLong()
    private val amountTotal = AtomicLong()

    /**
     * Starting from the stored values lets the totals survive a process restart; with nothing
     * stored yet, both start at 0.
     */
    init {
        totalCounter.set(prefs.getLong(TOTAL_COUNT_KEY, 0))
        amountTotal.set(prefs.getLong(TOTAL_AMOUNT_KEY, 0))
    }

    override val totalCount: Long get() = totalCounter.get()
    override val totalAmount: Long get() = amountTotal.get()

    override fun onTransactionInserted(txAmount: Long) {
        accumulateAmount(txAmount)
        incrementCount()
    }

    override fun onTransactionDeleted(txAmount: Long) {
        deductAmount(txAmount)
        decrementCount()
    }

    override fun onDeclinedTransactionInserted() {
        incrementCount()
    }

    override fun onDeclinedTransactionDeleted() {
        decrementCount()
    }

    /**
     * Overwrites rather than adds, so the database figures replace whatever the insert and delete
     * hooks have accumulated.
     */
    override fun syncWithDatabase(totalCount: Long, totalAmount: Long) {
        totalCounter.set(totalCount)
        syncToSharedPreferences(TOTAL_COUNT_KEY, totalCount)
        amountTotal.set(totalAmount)
        syncToSharedPreferences(TOTAL_AMOUNT_KEY, totalAmount)
    }

    override fun reset() {
        syncToSharedPreferences(TOTAL_COUNT_KEY, 0)
        syncToSharedPreferences(TOTAL_AMOUNT_KEY, 0)

        totalCounter.set(0)
        amountTotal.set(0)
    }

    /**
     * The stored count is clamped at zero, so a decrement from 0 writes 0 to preferences rather
     * than -1.
     */
    fun decrementCount() {
        val decrementAndGet = totalCounter.decrementAndGet()

        if (decrementAndGet >= 0) {
            syncToSharedPreferences(TOTAL_COUNT_KEY, decrementAndGet)
        } else {
            syncToSharedPreferences(TOTAL_COUNT_KEY, 0)
        }
    }

    /**
     * The stored amount is clamped the same way: with a total of 500, deducting 700 writes 0
     * rather than -200 to preferences.
     */
    fun deductAmount(txAmount: Long) {
        val updatedTotalAmount = amountTotal.addAndGet(-txAmount)

        if (updatedTotalAmount >= 0) {
            syncToSharedPreferences(TOTAL_AMOUNT_KEY, updatedTotalAmount)
        } else {
            syncToSharedPreferences(TOTAL_AMOUNT_KEY, 0)
        }
    }

    fun accumulateAmount(txAmount: Long) {
        val updatedTotalAmount = amountTotal.addAndGet(txAmount)
        syncToSharedPreferences(TOTAL_AMOUNT_KEY, updatedTotalAmount)
    }

    fun incrementCount() {
        val updatedTotalCount = totalCounter.incrementAndGet()
        syncToSharedPreferences(TOTAL_COUNT_KEY, updatedTotalCount)
    }

    /**
     * The core-ktx edit applies asynchronously by default, so the write is queued rather than
     * confirmed on disk before this returns.
     */
    fun syncToSharedPreferences(key: String, value: Long) {
        prefs.edit {
            putLong(key, value)
        }
    }
}
