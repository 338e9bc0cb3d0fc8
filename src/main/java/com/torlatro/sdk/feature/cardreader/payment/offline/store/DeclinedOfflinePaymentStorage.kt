/*
 * Defines how payments declined while offline are kept, each keyed by a local transaction ID, and
 * the SQLite table that holds them. The companion is the database helper: onCreate builds the
 * offline_declined table, onUpgrade leaves the schema as it is, and create returns the concrete
 * storage over a database wrapper. The expiry methods take the current time and match rows whose
 * stored expiry time is earlier.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper

interface DeclinedOfflinePaymentStorage {

    fun store(payment: StoredDeclinedPayment)

    fun getStoredPaymentItems(): List<SimplifiedStoredPayment>

    fun getAll(): List<StoredDeclinedPayment>

    fun getAllExpired(currentTimeInMillis: Long): List<StoredDeclinedPayment>

    /**
     * Returns the delete count, so 0 means no row had that ID.
     */
    fun delete(txId: String): Int

    fun deleteAll()

    fun deleteAllExpired(currentTimeInMillis: Long): Int

    fun exists(txId: String): Boolean

    /** increments the forward attempt count for the specified transaction ID */
    fun bumpForwardAttempts(txId: String)

    fun getByTxId(txId: String): StoredDeclinedPayment?

    companion object : OfflinePaymentDatabase.Helper {

        override fun onCreate(db: SQLiteDatabase) {
            // UNIQUE ON CONFLICT REPLACE makes a second insert with the same tx_id replace the
            // earlier row rather than fail, so storing acts as an upsert.
            db.execSQL(
                "CREATE TABLE offline_declined (\n" +
                    "     tx_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n" +
                    "     tx_time NUMERIC NOT NULL,\n" +
                    "     expiry_time NUMERIC NOT NULL,\n" +
                    "     deferred_request TEXT NOT NULL,\n" +
                    "     payment_session_id TEXT NOT NULL,\n" +
                    "     forward_attempts INTEGER NOT NULL\n" +
                    ")\n"
            )
        }

        // Left empty, so an existing table keeps whatever schema it was created with.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        fun create(db: OfflinePaymentDatabaseWrapper): DeclinedOfflinePaymentStorage =
            DeclinedOfflinePaymentStorageImpl(db)
    }
}
