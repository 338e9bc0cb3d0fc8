/*
 * Declares the contract for storing offline payments and, through its companion, the SQLite table
 * behind it. The companion acts as the database helper: onCreate builds the offline table and its
 * index for new databases, and onUpgrade brings older databases to the same shape step by step.
 * create wraps a database wrapper in the implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import android.database.sqlite.SQLiteDatabase

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper

interface OfflinePaymentStorage {
    companion object : OfflinePaymentDatabase.Helper {
        fun create(db: OfflinePaymentDatabaseWrapper): OfflinePaymentStorage = OfflinePaymentStorageImpl(db)

        override fun onCreate(db: SQLiteDatabase) {
            // tx_id replaces on conflict, so storing a payment whose id already exists overwrites
            // the old row instead of failing.
            db.execSQL(
                "CREATE TABLE offline (\n" +
                    "     tx_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n" +
                    "     user_id TEXT NOT NULL,\n" +
                    "     payment_session_id TEXT NOT NULL,\n" +
                    "     tx_references TEXT NOT NULL,\n" +
                    "     tx_time NUMERIC NOT NULL,\n" +
                    "     expiry_time NUMERIC NOT NULL,\n" +
                    "     tx_amount NUMERIC NOT NULL,\n" +
                    "     deferred_request TEXT NOT NULL,\n" +
                    "     forward_attempts INTEGER NOT NULL,\n" +
                    "     process_state INTEGER NOT NULL\n" +
                    ")\n"
            )
            // Partial index holding only rows whose forward_attempts is still zero, keyed by
            // tx_time.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_time_unattempted ON offline (tx_time) WHERE forward_attempts = 0")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Each step runs whenever the stored version is below it, so a version 1 database gets
            // both the column drop and the index.
            if (oldVersion < 2) {
                // A failed drop is logged and swallowed, so the upgrade still goes on to the index
                // step.
                try {
                    db.execSQL("ALTER TABLE offline DROP COLUMN offline_receipt_data")
                } catch (e: Exception) {
                    Log.offlinePaymentStorage.e("Error when drop column offline_receipt_data", e)
                }
            }
            if (oldVersion < 3) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_time_unattempted ON offline (tx_time) WHERE forward_attempts = 0")
            }
        }
    }

    fun store(payment: StoredPayment)
    fun delete(txId: String): Int
    fun deleteAll()
    fun getByTxId(txId: String): StoredPayment?
    fun getAll(): List<StoredPayment>
    fun exists(txId: String): Boolean
    fun getTotalCount(): Long
    fun getTotalAmount(): Long
    fun deleteAllExpired(currentTimeInMillis: Long): Int
    fun getAllExpired(currentTimeInMillis: Long): List<SimplifiedStoredPayment>
    fun getStoredPaymentItems(): List<SimplifiedStoredPayment>
    fun getOldestTransactionTime(): Long?
    fun getTotalCountUnattempted(): Int
    fun bumpForwardAttempts(txId: String)
}
