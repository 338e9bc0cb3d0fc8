/*
 * Declares storage for declined offline PayPal payments keyed by transaction id. Its companion
 * defines the SQLite table those payments live in and the factory that builds the implementation.
 * As a database helper, the companion creates the table in onCreate and leaves it untouched in
 * onUpgrade. The create function wraps the given database wrapper and encryptor.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.database.sqlite.SQLiteDatabase

import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.feature.cardreader.payment.offline.store.SimplifiedStoredPayment

internal interface PayPalDeclinedOfflinePaymentStorage {
    fun store(payment: PayPalStoredDeclinedPayment): PayPalOfflinePaymentStoreResult

    fun getByTxId(txId: String): PayPalOfflineDeclinedPaymentReadResult

    fun delete(txId: String): Int

    fun getStoredPaymentItems(): List<SimplifiedStoredPayment>

    fun getAll(): List<PayPalStoredDeclinedPayment>

    fun getAllExpired(currentTimeInMillis: Long): List<PayPalStoredDeclinedPayment>

    fun bumpForwardAttempts(txId: String)

    fun exists(txId: String): Boolean

    fun deleteAll()

    fun deleteAllExpired(currentTimeInMillis: Long): Int

    companion object : PayPalOfflinePaymentDatabase.Helper {
        private const val TABLE_NAME = "offline_declined"
        private const val TX_ID = "tx_id"
        private const val USER_ID = "user_id"
        private const val PAYMENT_SESSION_ID = "payment_session_id"
        private const val TX_TIME = "tx_time"
        private const val EXPIRY_TIME = "expiry_time"
        private const val DEFERRED_REQUEST = "deferred_request"
        private const val FORWARD_ATTEMPT_COUNT = "forward_attempts"

        /**
         * tx_id is UNIQUE with ON CONFLICT IGNORE, so inserting a duplicate transaction id keeps
         * the existing row and drops the new one without an error; every column is NOT NULL.
         */
        private val CREATE_TABLE = """
        CREATE TABLE $TABLE_NAME (
             $TX_ID TEXT NOT NULL UNIQUE ON CONFLICT IGNORE,
             $USER_ID TEXT NOT NULL,
             $PAYMENT_SESSION_ID TEXT NOT NULL,
             $TX_TIME NUMERIC NOT NULL,
             $EXPIRY_TIME NUMERIC NOT NULL,
             $DEFERRED_REQUEST TEXT NOT NULL,
             $FORWARD_ATTEMPT_COUNT INTEGER NOT NULL
        )
        """.trimIndent() + "\n"

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        internal fun create(
            db: PayPalOfflinePaymentDatabaseWrapper,
            encryptor: Encryptor
        ): PayPalDeclinedOfflinePaymentStorage {
            // Each call builds a new implementation instance over the given wrapper and encryptor.
            return PayPalDeclinedOfflinePaymentStorageImpl(db, encryptor)
        }
    }
}
