/*
 * Implements declined-payment storage on the offline_declined table through a database wrapper.
 * Writes map fields into ContentValues. Reads query with DECLINED_PROJECTION and turn each cursor
 * row into either a full StoredDeclinedPayment or a lighter SimplifiedStoredPayment by column
 * position. Each cursor is closed through use once its rows have been read.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import android.content.ContentValues
import android.database.Cursor
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper
import java.util.UUID

/**
 * Column order here must match the positions read in toStoredDeclinedPayment and
 * toStoredPaymentItem, since rows are read by position.
 */
private val DECLINED_PROJECTION = arrayOf(
    "tx_id",
    "tx_time",
    "expiry_time",
    "deferred_request",
    "payment_session_id",
    "forward_attempts"
)

internal class DeclinedOfflinePaymentStorageImpl(val db: OfflinePaymentDatabaseWrapper) :
    DeclinedOfflinePaymentStorage {

    // Storing an ID that is already present replaces that row, so forward_attempts takes the value
    // passed here and its earlier count is lost.
    override fun store(payment: StoredDeclinedPayment) {
        val values = ContentValues().apply {
            put("tx_id", payment.localTransactionId)
            put("tx_time", payment.localTransactionTime)
            put("expiry_time", payment.expiryTime)
            put("deferred_request", payment.deferredRequest)
            // The UUID is kept as text and parsed back by UUID.fromString, which throws if the
            // stored text is not a valid UUID.
            put("payment_session_id", payment.paymentSessionId.toString())
            put("forward_attempts", payment.forwardAttempts)
        }

        db.insert("offline_declined", values)
    }

    override fun getStoredPaymentItems(): List<SimplifiedStoredPayment> {
        val cursor = db.query(
            "offline_declined", DECLINED_PROJECTION,
            null
        )

        return cursor.use {
            // The sequence yields the same cursor at every step until moveToNext fails, so each
            // row has to be mapped before the next advance; toList does this in order. A null
            // cursor gives an empty list.
            generateSequence {
                if (it != null && it.moveToNext()) it else null
            }.map(this::toStoredPaymentItem).toList()
        }
    }

    override fun getAll(): List<StoredDeclinedPayment> {
        val cursor = db.query(
            "offline_declined", DECLINED_PROJECTION,
            null
        )

        return cursor.use {
            generateSequence {
                if (it != null && it.moveToNext()) it else null
            }.map(this::toStoredDeclinedPayment).toList()
        }
    }

    override fun getAllExpired(currentTimeInMillis: Long): List<StoredDeclinedPayment> {
        // The comparison is strict: with a time of 1000, a row expiring at 999 matches but one
        // expiring at 1000 does not.
        val selectionArgs = arrayOf(currentTimeInMillis.toString())
        val cursor = db.query(
            "offline_declined",
            DECLINED_PROJECTION,
            "expiry_time < ?",
            selectionArgs
        )

        return cursor.use {
            generateSequence {
                if (it != null && it.moveToNext()) it else null
            }.map(this::toStoredDeclinedPayment).toList()
        }
    }

    override fun deleteAllExpired(currentTimeInMillis: Long): Int {
        val selectionArgs = arrayOf(currentTimeInMillis.toString())
        return db.delete(
            "offline_declined",
            "expiry_time < ?",
            selectionArgs
        )
    }

    override fun deleteAll() {
        db.deleteAll("offline_declined")
    }

    // Only the constant 1 is selected, with a limit of 1, so just presence is checked; a null
    // cursor compares unequal to true and yields false.
    override fun exists(txId: String): Boolean =
        db.query(
            "offline_declined",
            arrayOf("1"),
            "tx_id = ?",
            arrayOf(txId),
            null, null, null, "1"
        )?.use {
            it.moveToFirst()
        } == true

    override fun delete(txId: String): Int {
        val values = arrayOf(txId)
        return db.delete(
            "offline_declined",
            "tx_id = ?",
            values
        )
    }

    // tx_id is unique, so at most one row matches; null comes back when the cursor is null or
    // empty.
    override fun getByTxId(txId: String): StoredDeclinedPayment? {
        val values = arrayOf(txId)
        val cursor = db.query(
            "offline_declined", DECLINED_PROJECTION,
            "tx_id = ?",
            values
        )
        val result = cursor?.use {
            if (it.moveToFirst()) {
                return@use toStoredDeclinedPayment(it)
            } else {
                return@use null
            }
        }
        return result
    }

    override fun bumpForwardAttempts(txId: String) {
        // Passes the table, the counter column and the key column, leaving the increment to the
        // wrapper.
        db.bumpAttempts("offline_declined", "forward_attempts", "tx_id", txId)
    }

    // Indexes 0 to 5 follow DECLINED_PROJECTION: tx_id, tx_time, expiry_time, deferred_request,
    // payment_session_id, forward_attempts.
    fun toStoredDeclinedPayment(cursor: Cursor): StoredDeclinedPayment {
        return StoredDeclinedPayment(
            cursor.getString(0),
            cursor.getLong(1),
            cursor.getLong(2),
            cursor.getString(3),
            UUID.fromString(cursor.getString(4)),
            cursor.getInt(5)
        )
    }

    // Reads only tx_id, the session ID as raw text, tx_time and forward_attempts, and skips expiry
    // and the deferred request.
    fun toStoredPaymentItem(cursor: Cursor): SimplifiedStoredPayment {
        return SimplifiedStoredPayment(
            cursor.getString(0),
            cursor.getString(4),
            cursor.getLong(1),
            cursor.getInt(5)
        )
    }
}
