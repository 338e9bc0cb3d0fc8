/*
 * Persists offline card payments in one SQLite table through the database wrapper. Each row maps
 * to either a full StoredPayment or a four-field SimplifiedStoredPayment. Every read that maps
 * rows uses PROJECTION and reads columns by the fixed COLUMN_INDEX_* positions, so the two must
 * stay in the same order. Cursors are closed by use, and a null cursor from the wrapper yields
 * false, null, an empty list or zero. Rows count as expired when expiry_time is strictly below the
 * caller's time.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import android.content.ContentValues
import android.database.Cursor
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper
import java.util.UUID

internal class OfflinePaymentStorageImpl(
    private val db: OfflinePaymentDatabaseWrapper
) : OfflinePaymentStorage {

    /**
     * Projects the constant 1 with limit 1, so no columns are read; moveToFirst is false when
     * nothing matches.
     */
    override fun exists(txId: String): Boolean =
        db.query(
            tableName = TABLE_NAME,
            projection = arrayOf("1"),
            selection = SELECTION_BY_TX_ID,
            selectionArgs = arrayOf(txId),
            limit = "1"
        )?.use { it.moveToFirst() } ?: false

    /**
     * generateSequence hands back the same cursor each step, and toList maps each row before
     * moveToNext advances again, so every element is built from its own row.
     */
    override fun getAll(): List<StoredPayment> =
        db.query(tableName = TABLE_NAME, projection = PROJECTION, selection = null)
            ?.use { generateSequence { if (it.moveToNext()) it else null }.map { it.toStoredPayment() }.toList() }
            ?: emptyList()

    /**
     * The comparison is strict: with currentTimeInMillis 1000, a row expiring at 1000 is kept and
     * one at 999 is returned.
     */
    override fun getAllExpired(currentTimeInMillis: Long): List<SimplifiedStoredPayment> {
        return db.query(
            tableName = TABLE_NAME,
            projection = PROJECTION,
            selection = "$COLUMN_EXPIRY_TIME < ?",
            selectionArgs = arrayOf(currentTimeInMillis.toString()),
        )?.use { generateSequence { if (it.moveToNext()) it else null }.map { c -> c.toStoredPaymentItem() }.toList() }
            ?: emptyList()
    }

    /**
     * Only the first matching row is mapped; a full-row mapping needs the PROJECTION column order.
     */
    override fun getByTxId(txId: String): StoredPayment? =
        db.query(tableName = TABLE_NAME, projection = PROJECTION, selection = SELECTION_BY_TX_ID, selectionArgs = arrayOf(txId))
            ?.use { if (it.moveToFirst()) it.toStoredPayment() else null }

    /**
     * Only rows with forward_attempts = 0 are considered, sorted ascending and limited to one, so
     * this is the earliest never-forwarded tx_time. The filter matches the condition of the
     * partial index idx_tx_time_unattempted.
     */
    override fun getOldestTransactionTime(): Long? =
        db.query(tableName = TABLE_NAME, projection = arrayOf(COLUMN_TX_TIME), selection = "$COLUMN_FORWARD_ATTEMPTS = 0", sortOrder = "$COLUMN_TX_TIME ASC", limit = "1")
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }

    override fun getStoredPaymentItems(): List<SimplifiedStoredPayment> =
        db.query(tableName = TABLE_NAME, projection = PROJECTION, selection = null)?.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map { it.toStoredPaymentItem() }.toList()
        } ?: emptyList()

    /**
     * Sums tx_amount over all rows, with 0 when the cursor is null or has no row.
     */
    override fun getTotalAmount(): Long =
        db.query(tableName = TABLE_NAME, projection = arrayOf("SUM($COLUMN_TX_AMOUNT)"))
            ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L

    override fun getTotalCount(): Long =
        db.query(tableName = TABLE_NAME, projection = arrayOf("count(*)"))
            ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L

    /**
     * Returns Int, unlike getTotalCount, and counts only rows with forward_attempts = 0.
     */
    override fun getTotalCountUnattempted(): Int =
        db.query(tableName = TABLE_NAME, projection = arrayOf("count(*)"), selection = "$COLUMN_FORWARD_ATTEMPTS = 0")
            ?.use { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0

    override fun delete(txId: String): Int =
        db.delete(tableName = TABLE_NAME, selection = SELECTION_BY_TX_ID, selectionArgs = arrayOf(txId))

    /**
     * Uses the same strict comparison as getAllExpired, so both treat the same rows as expired.
     */
    override fun deleteAllExpired(currentTimeInMillis: Long): Int =
        db.delete(tableName = TABLE_NAME, selection = "$COLUMN_EXPIRY_TIME < ?", selectionArgs = arrayOf(currentTimeInMillis.toString()))

    override fun deleteAll() {
        db.deleteAll(tableName = TABLE_NAME)
    }

    override fun store(payment: StoredPayment) {
        // Every table column is set because all are NOT NULL. Storing a tx_id that already exists
        // replaces the old row through the column's ON CONFLICT REPLACE rule.
        val values = ContentValues().apply {
            put(COLUMN_TX_ID, payment.localTransactionId)
            put(COLUMN_USER_ID, payment.userId)
            // Stored as the UUID's string form, which toStoredPayment parses back with
            // UUID.fromString.
            put(COLUMN_PAYMENT_SESSION_ID, payment.paymentSessionId.toString())
            put(COLUMN_REFERENCES, payment.references)
            put(COLUMN_TX_TIME, payment.localTransactionTime)
            put(COLUMN_EXPIRY_TIME, payment.expiryTime)
            put(COLUMN_TX_AMOUNT, payment.amount)
            put(COLUMN_DEFERRED_REQUEST, payment.deferredRequest)
            put(COLUMN_FORWARD_ATTEMPTS, payment.forwardAttempts)
            put(COLUMN_PROCESS_STATE, payment.processState)
        }
        db.insert(tableName = TABLE_NAME, values = values)
    }

    /**
     * Once forward_attempts is no longer 0, the row drops out of getOldestTransactionTime and
     * getTotalCountUnattempted.
     */
    override fun bumpForwardAttempts(txId: String) =
        db.bumpAttempts(TABLE_NAME, COLUMN_FORWARD_ATTEMPTS, COLUMN_TX_ID, txId)

    /**
     * UUID.fromString throws IllegalArgumentException if the stored session id is malformed.
     */
    private fun Cursor.toStoredPayment(): StoredPayment =
        StoredPayment(
            localTransactionId = getString(COLUMN_INDEX_TX_ID),
            userId = getString(COLUMN_INDEX_USER_ID),
            paymentSessionId = UUID.fromString(getString(COLUMN_INDEX_PAYMENT_SESSION_ID)),
            references = getString(COLUMN_INDEX_REFERENCES),
            localTransactionTime = getLong(COLUMN_INDEX_TX_TIME),
            expiryTime = getLong(COLUMN_INDEX_EXPIRY_TIME),
            amount = getLong(COLUMN_INDEX_TX_AMOUNT),
            deferredRequest = getString(COLUMN_INDEX_DEFERRED_REQUEST),
            forwardAttempts = getInt(COLUMN_INDEX_FORWARD_ATTEMPTS),
            processState = getInt(COLUMN_INDEX_PROCESS_STATE)
        )

    /**
     * Keeps the session id as its raw string, so malformed values don't throw here.
     */
    private fun Cursor.toStoredPaymentItem(): SimplifiedStoredPayment =
        SimplifiedStoredPayment(
            localTransactionId = getString(COLUMN_INDEX_TX_ID),
            paymentSessionId = getString(COLUMN_INDEX_PAYMENT_SESSION_ID),
            localTransactionTime = getLong(COLUMN_INDEX_TX_TIME),
            attempts = getInt(COLUMN_INDEX_FORWARD_ATTEMPTS)
        )
}
