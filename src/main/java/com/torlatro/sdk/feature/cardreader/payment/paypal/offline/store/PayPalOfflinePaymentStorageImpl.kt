/*
 * Persists offline payments in the "offline" table through a database wrapper, encrypting only the
 * deferred request on write and decrypting it on full reads. Single lookups report why a read
 * failed, while bulk reads drop undecryptable rows. Summary reads skip decryption entirely.
 * Counters, sums and the oldest-time lookup use aggregate or limited queries, and the
 * forward-attempt counter decides which rows count as unattempted.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.content.ContentValues
import android.database.Cursor
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.offline.store.SimplifiedStoredPayment

internal class PayPalOfflinePaymentStorageImpl(
    private val db: PayPalOfflinePaymentDatabaseWrapper,
    private val encryptor: Encryptor
) : PayPalOfflinePaymentStorage {

    private val logger: Log = Log.PayPalOfflinePaymentStorage

    /**
     * Reads columns by position, so the cursor must list tx_id at 0, the encrypted request at 6
     * and the remaining columns at the indexes below. A failed decryption yields Failed instead of
     * throwing, which lets callers skip that row.
     */
    private fun Cursor.toStoredPayment(): PayPalOfflinePaymentReadResult {
        val encryptedRequest = getString(6)
        val txId = getString(0)
        val decryptedRequest = encryptor.decrypt(encryptedRequest)
        return if (decryptedRequest == null) {
            logger.e("Failed to decrypt deferred request for tx_id: $txId")
            PayPalOfflinePaymentReadResult.Failed(PayPalRetrievePaymentFailureReason.DECRYPTION_FAILED)
        } else {
            PayPalOfflinePaymentReadResult.Success(
                PayPalStoredPayment(
                    localTransactionId = txId,
                    userId = getString(1),
                    paymentSessionId = getString(2),
                    localTransactionTime = getLong(3),
                    expiryTime = getLong(4),
                    amount = getLong(5),
                    deferredRequest = decryptedRequest,
                    forwardAttempts = getInt(7),
                    processState = getInt(8)
                )
            )
        }
    }

    /**
     * Builds a summary from tx_id, payment session id, tx_time and forward attempts without
     * touching the encrypted request, so it cannot fail on decryption.
     */
    private fun Cursor.toStoredPaymentItem(): SimplifiedStoredPayment =
        SimplifiedStoredPayment(
            getString(0),
            getString(2),
            getLong(3),
            getInt(7)
        )

    /**
     * Encryption failure returns before any row is written. Only deferred_request is encrypted,
     * and every other column is stored as given.
     */
    override fun store(payment: PayPalStoredPayment): PayPalOfflinePaymentStoreResult {
        val encryptedRequest = encryptor.encrypt(payment.deferredRequest)
            ?: run {
                logger.e("Failed to encrypt deferred request for tx_id: ${payment.localTransactionId}")
                return PayPalOfflinePaymentStoreResult.Failed(PayPalStorePaymentFailureReason.ENCRYPTION_FAILED)
            }
        val values = ContentValues().apply {
            put("tx_id", payment.localTransactionId)
            put("user_id", payment.userId)
            put("payment_session_id", payment.paymentSessionId)
            put("tx_time", payment.localTransactionTime)
            put("expiry_time", payment.expiryTime)
            put("tx_amount", payment.amount)
            put("deferred_request", encryptedRequest)
            put("forward_attempts", payment.forwardAttempts)
            put("process_state", payment.processState)
        }

        // A result of -1 from the wrapper is treated as a database error. Any other value counts
        // as stored.
        return if (db.insert("offline", values) != -1L)
            PayPalOfflinePaymentStoreResult.Success
        else PayPalOfflinePaymentStoreResult.Failed(PayPalStorePaymentFailureReason.DATABASE_ERROR).also {
            logger.e("Database error storing payment for tx_id: ${payment.localTransactionId}")
        }
    }

    /**
     * Both an empty result and a null cursor map to NOT_FOUND. A found row can still come back as
     * DECRYPTION_FAILED.
     */
    override fun getByTxId(txId: String): PayPalOfflinePaymentReadResult =
        db.query(
            table = "offline",
            projection = PROJECTION,
            selection = "tx_id = ?",
            selectionArgs = arrayOf(txId)
        )?.use { cursor ->
            if (!cursor.moveToFirst())
                PayPalOfflinePaymentReadResult.Failed(PayPalRetrievePaymentFailureReason.NOT_FOUND)
            else cursor.toStoredPayment()
        } ?: PayPalOfflinePaymentReadResult.Failed(PayPalRetrievePaymentFailureReason.NOT_FOUND)

    /**
     * Rows that fail decryption are dropped. For example, three rows with one undecryptable
     * request give a list of two payments.
     */
    override fun getAll(): List<PayPalStoredPayment> =
        db.query(
            table = "offline",
            projection = PROJECTION,
            selection = null
        )?.use { cursor ->
            generateSequence {
                if (cursor.moveToNext()) cursor else null
            }.map { cursor ->
                cursor.toStoredPayment()
            }.filterIsInstance<PayPalOfflinePaymentReadResult.Success>().map { it.payment }.toList()
        } ?: emptyList()

    /**
     * The bound time arrives as text, but tx_time and expiry_time have NUMERIC affinity, so SQLite
     * compares numerically. With expiry 1000 and current time 1500 the row is expired. With expiry
     * equal to the current time it is not.
     */
    override fun getAllExpired(currentTimeInMillis: Long): List<SimplifiedStoredPayment> =
        db.query(
            table = "offline",
            projection = PROJECTION,
            selection = "expiry_time < ?",
            selectionArgs = arrayOf(currentTimeInMillis.toString())
        )?.use { cursor ->
            generateSequence {
                if (cursor.moveToNext()) cursor else null
            }.map { cursor ->
                cursor.toStoredPaymentItem()
            }.toList()
        } ?: emptyList()

    /**
     * Selects a constant with limit 1, so it only checks for presence and reads no payment data.
     */
    override fun exists(txId: String): Boolean =
        db.query(
            table = "offline",
            projection = arrayOf("1"),
            selection = "tx_id = ?",
            selectionArgs = arrayOf(txId),
            limit = "1"
        )?.use { cursor -> cursor.moveToFirst() } ?: false

    /**
     * Considers only rows never forwarded, so this returns null when every stored payment has been
     * attempted, when the table is empty, or when the query gives no cursor.
     */
    override fun getOldestTransactionTime(): Long? =
        db.query(
            table = "offline",
            projection = arrayOf("tx_time"),
            selection = "forward_attempts = 0",
            sortOrder = "tx_time ASC",
            limit = "1"
        )?.use { cursor ->
            if (!cursor.moveToFirst()) null else cursor.getLong(0)
        }

    override fun delete(txId: String): Int =
        db.delete("offline", "tx_id = ?", arrayOf(txId))

    /**
     * Uses the same strict less-than as getAllExpired, so both select the same rows for a given
     * time.
     */
    override fun deleteAllExpired(currentTimeInMillis: Long): Int =
        db.delete("offline", "expiry_time < ?", arrayOf(currentTimeInMillis.toString()))

    override fun deleteAll() {
        db.deleteAll("offline")
    }

    /**
     * An aggregate without GROUP BY returns one row even on an empty table, so moveToFirst
     * succeeds. The 0L fallbacks cover a missing row or cursor.
     */
    override fun getTotalAmount(): Long =
        db.query(
            table = "offline",
            projection = arrayOf("SUM(tx_amount)")
        )?.use {
            if (it.moveToFirst()) it.getLong(0)
            else 0L
        } ?: 0L

    override fun getTotalCount(): Long =
        db.query(
            table = "offline",
            projection = arrayOf("count(*)")
        )?.use {
            if (it.moveToFirst()) it.getLong(0)
            else 0L
        } ?: 0L

    /**
     * Counts the same rows that getOldestTransactionTime searches, those with forward_attempts
     * equal to zero.
     */
    override fun getTotalCountUnattempted(): Int =
        db.query(
            table = "offline",
            projection = arrayOf("count(*)"),
            selection = "forward_attempts = 0"
        )?.use {
            if (it.moveToFirst()) it.getInt(0)
            else 0
        } ?: 0

    override fun getStoredPaymentItems(): List<SimplifiedStoredPayment> =
        db.query(
            table = "offline",
            projection = PROJECTION,
            selection = null
        )?.use { cursor ->
            generateSequence {
                if (cursor.moveToNext()) cursor else null
            }.map { cursor -> cursor.toStoredPaymentItem() }.toList()
        } ?: emptyList()

    /**
     * Passes the table, counter column, key column and id to the wrapper. Once the counter leaves
     * zero, the row drops out of the unattempted count and the oldest-time lookup.
     */
    override fun bumpForwardAttempts(txId: String) {
        db.bumpAttempts(
            "offline",
            "forward_attempts",
            "tx_id",
            txId
        )
    }
}
