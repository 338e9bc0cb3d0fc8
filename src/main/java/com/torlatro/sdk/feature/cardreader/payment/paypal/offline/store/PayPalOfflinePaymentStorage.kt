/*
 * Declares the store for offline payments waiting to be forwarded, and, through its companion, the
 * table schema and a factory for the implementation. Callers store payments keyed by transaction
 * id, read, count and sum them, bump forward-attempt counters and purge expired rows, all against
 * the columns defined below.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.feature.cardreader.payment.offline.store.SimplifiedStoredPayment

interface PayPalOfflinePaymentStorage {
    fun store(payment: PayPalStoredPayment): PayPalOfflinePaymentStoreResult
    fun getByTxId(txId: String): PayPalOfflinePaymentReadResult
    fun getAll(): List<PayPalStoredPayment>
    fun getAllExpired(currentTimeInMillis: Long): List<SimplifiedStoredPayment>
    fun getOldestTransactionTime(): Long?
    fun delete(txId: String): Int
    fun deleteAllExpired(currentTimeInMillis: Long): Int
    fun deleteAll()
    fun getTotalAmount(): Long
    fun getTotalCount(): Long
    fun getTotalCountUnattempted(): Int
    fun getStoredPaymentItems(): List<SimplifiedStoredPayment>
    fun bumpForwardAttempts(txId: String)
    fun exists(txId: String): Boolean

    companion object : PayPalOfflinePaymentDatabase.Helper {
        override fun onCreate(db: SQLiteDatabase) {
            // A later insert with an existing tx_id is silently ignored by the table rather than
            // raising a constraint error, so a transaction id never gets a second row.
            db.execSQL(
                "CREATE TABLE offline (\n     tx_id TEXT NOT NULL UNIQUE ON CONFLICT IGNORE,\n     user_id TEXT NOT NULL,\n     payment_session_id TEXT NOT NULL,\n     tx_time NUMERIC NOT NULL,\n     expiry_time NUMERIC NOT NULL,\n     tx_amount NUMERIC NOT NULL,\n     deferred_request TEXT NOT NULL,\n     forward_attempts INTEGER NOT NULL,\n     process_state INTEGER NOT NULL\n)\n"
            )
            // Partial index over never-forwarded rows only, matching the filter and tx_time
            // ordering used to find the oldest unattempted payment.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_time_unattempted ON offline (tx_time) WHERE forward_attempts = 0")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        internal fun create(db: PayPalOfflinePaymentDatabaseWrapper, encryptor: Encryptor): PayPalOfflinePaymentStorage =
            PayPalOfflinePaymentStorageImpl(db, encryptor)
    }
}
