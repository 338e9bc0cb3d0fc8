/*
 * Keeps declined offline payments in one table, encrypting each deferred request before insert and
 * decrypting it again on read. store builds a row from a PayPalStoredDeclinedPayment. Reads query
 * with DECLINED_PROJECTION and turn rows into payments by fixed column index, so the projection
 * and the index constants must stay in step. The list reads quietly drop rows that fail to
 * decrypt, while getByTxId returns that failure to the caller. Rows are removed by tx id, by an
 * expiry cutoff or all at once, and attempt counting is handed to the wrapper's bumpAttempts.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.content.ContentValues
import android.database.Cursor

import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.offline.store.SimplifiedStoredPayment

private const val DECLINED_TABLE_NAME = "offline_declined"
private const val DECLINED_COLUMN_TX_ID = "tx_id"
private const val DECLINED_COLUMN_USER_ID = "user_id"
private const val DECLINED_COLUMN_PAYMENT_SESSION_ID = "payment_session_id"
private const val DECLINED_COLUMN_TX_TIME = "tx_time"
private const val DECLINED_COLUMN_EXPIRY_TIME = "expiry_time"
private const val DECLINED_COLUMN_DEFERRED_REQUEST = "deferred_request"
private const val DECLINED_COLUMN_FORWARD_ATTEMPTS = "forward_attempts"

/**
 * The tx id is bound as a selection argument rather than spliced into the SQL; delete, getByTxId
 * and exists all share this clause.
 */
private const val DECLINED_SELECTION_BY_TX_ID = "$DECLINED_COLUMN_TX_ID = ?"

/**
 * The order of this array defines the DECLINED_COLUMN_INDEX_* values below.
 */
private val DECLINED_PROJECTION = arrayOf(
    DECLINED_COLUMN_TX_ID,
    DECLINED_COLUMN_USER_ID,
    DECLINED_COLUMN_PAYMENT_SESSION_ID,
    DECLINED_COLUMN_TX_TIME,
    DECLINED_COLUMN_EXPIRY_TIME,
    DECLINED_COLUMN_DEFERRED_REQUEST,
    DECLINED_COLUMN_FORWARD_ATTEMPTS
)


/**
 * These indexes are positions in DECLINED_PROJECTION and must change whenever its order changes; every read
 * in the storage relies on them with that projection.
 */
private const val DECLINED_COLUMN_INDEX_TX_ID = 0
private const val DECLINED_COLUMN_INDEX_USER_ID = 1
private const val DECLINED_COLUMN_INDEX_PAYMENT_SESSION_ID = 2
private const val DECLINED_COLUMN_INDEX_TX_TIME = 3
private const val DECLINED_COLUMN_INDEX_EXPIRY_TIME = 4
private const val DECLINED_COLUMN_INDEX_DEFERRED_REQUEST = 5
private const val DECLINED_COLUMN_INDEX_FORWARD_ATTEMPTS = 6

/**
 * Storage implementation for declined offline payments.
 */
internal class PayPalDeclinedOfflinePaymentStorageImpl(
    private val db: PayPalOfflinePaymentDatabaseWrapper,
    private val encryptor: Encryptor
) : PayPalDeclinedOfflinePaymentStorage {

    private val logger = Log["PayPalDeclinedOfflinePaymentStorage"]

    override fun store(payment: PayPalStoredDeclinedPayment): PayPalOfflinePaymentStoreResult {
        // Encryption runs first, so a null result returns ENCRYPTION_FAILED before any row is
        // written.
        val encryptedRequest = encryptor.encrypt(payment.deferredRequest)
        if (encryptedRequest == null) {
            logger.e("Failed to encrypt deferred request for tx_id: ${payment.localTransactionId}")
            return PayPalOfflinePaymentStoreResult.Failed(PayPalStorePaymentFailureReason.ENCRYPTION_FAILED)
        }

        val values = ContentValues().apply {
            put(DECLINED_COLUMN_TX_ID, payment.localTransactionId)
            put(DECLINED_COLUMN_USER_ID, payment.userId)
            // The session id is stored in its string form, and reads take it back with getString.
            put(DECLINED_COLUMN_PAYMENT_SESSION_ID, payment.paymentSessionId.toString())
            put(DECLINED_COLUMN_TX_TIME, payment.localTransactionTime)
            put(DECLINED_COLUMN_EXPIRY_TIME, payment.expiryTime)
            put(DECLINED_COLUMN_DEFERRED_REQUEST, encryptedRequest)
            put(DECLINED_COLUMN_FORWARD_ATTEMPTS, payment.forwardAttempts)
        }
        // A row id of -1 is treated as a failed insert and reported as DATABASE_ERROR. Any other
        // value counts as success.
        val rowId = db.insert(DECLINED_TABLE_NAME, values)
        return if (rowId != -1L) {
            PayPalOfflinePaymentStoreResult.Success
        } else {
            logger.e("Database error storing declined payment for tx_id: ${payment.localTransactionId}")
            PayPalOfflinePaymentStoreResult.Failed(PayPalStorePaymentFailureReason.DATABASE_ERROR)
        }
    }

    /**
     * The Int from the wrapper's delete is passed back unchanged.
     */
    override fun delete(txId: String): Int {
        return db.delete(
            DECLINED_TABLE_NAME,
            DECLINED_SELECTION_BY_TX_ID,
            arrayOf(txId)
        )
    }

    /**
     * The comparison is strict. With expiry 1000, a row survives a call at time 1000 and is
     * removed at 1001. The cutoff is bound as a string argument.
     */
    override fun deleteAllExpired(currentTimeInMillis: Long): Int {
        return db.delete(
            DECLINED_TABLE_NAME,
            "$DECLINED_COLUMN_EXPIRY_TIME < ?",
            arrayOf(currentTimeInMillis.toString())
        )
    }

    override fun deleteAll() {
        db.deleteAll(DECLINED_TABLE_NAME)
    }

    override fun getAll(): List<PayPalStoredDeclinedPayment> {
        val cursor = db.query(
            DECLINED_TABLE_NAME,
            DECLINED_PROJECTION,
            null
        )

        // generateSequence yields the same cursor after each moveToNext, and the lazy sequence
        // maps each row before the next move. toList runs inside use, so the cursor closes only
        // after every row is read. A null cursor gives an empty list, and rows that fail to
        // decrypt are left out.
        return cursor?.use { openCursor ->
            generateSequence { if (openCursor.moveToNext()) openCursor else null }
                .map { toStoredDeclinedPayment(it) }
                .filterIsInstance<PayPalOfflineDeclinedPaymentReadResult.Success>()
                .map { it.payment }
                .toList()
        } ?: emptyList()
    }

    /**
     * This uses the same filter as deleteAllExpired, so for the same time it lists exactly the
     * rows that call would remove.
     */
    override fun getAllExpired(currentTimeInMillis: Long): List<PayPalStoredDeclinedPayment> {
        val cursor = db.query(
            DECLINED_TABLE_NAME,
            DECLINED_PROJECTION,
            "$DECLINED_COLUMN_EXPIRY_TIME < ?",
            arrayOf(currentTimeInMillis.toString())
        )

        return cursor?.use { openCursor ->
            generateSequence { if (openCursor.moveToNext()) openCursor else null }
                .map { toStoredDeclinedPayment(it) }
                .filterIsInstance<PayPalOfflineDeclinedPaymentReadResult.Success>()
                .map { it.payment }
                .toList()
        } ?: emptyList()
    }

    override fun getByTxId(txId: String): PayPalOfflineDeclinedPaymentReadResult {
        val cursor = db.query(
            DECLINED_TABLE_NAME,
            DECLINED_PROJECTION,
            DECLINED_SELECTION_BY_TX_ID,
            arrayOf(txId)
        )

        return cursor?.use {
            // Only the first matching row is read, and no match gives NOT_FOUND. A decryption
            // failure from toStoredDeclinedPayment is returned here rather than dropped.
            if (it.moveToFirst()) toStoredDeclinedPayment(it) else PayPalOfflineDeclinedPaymentReadResult.Failed(PayPalRetrievePaymentFailureReason.NOT_FOUND)
        } ?: PayPalOfflineDeclinedPaymentReadResult.Failed(PayPalRetrievePaymentFailureReason.NOT_FOUND)
    }

    /**
     * No decryption happens on this path, so rows with an undecryptable request still appear here
     * even though getAll leaves them out.
     */
    override fun getStoredPaymentItems(): List<SimplifiedStoredPayment> {
        val cursor = db.query(
            DECLINED_TABLE_NAME,
            DECLINED_PROJECTION,
            null
        )

        return cursor?.use { openCursor ->
            generateSequence { if (openCursor.moveToNext()) openCursor else null }
                .map { toStoredPaymentItem(it) }
                .toList()
        } ?: emptyList()
    }

    /**
     * It selects only a constant column and checks whether a first row exists, so nothing is
     * decoded. A null cursor counts as absent.
     */
    override fun exists(txId: String): Boolean =
        db.query(
             DECLINED_TABLE_NAME,
            arrayOf("1"),
            DECLINED_SELECTION_BY_TX_ID,
            arrayOf(txId),
            null,
            null,
            null,
            "1"
        )?.use(Cursor::moveToFirst) ?: false

    override fun bumpForwardAttempts(txId: String) =
        db.bumpAttempts(
            DECLINED_TABLE_NAME,
            DECLINED_COLUMN_FORWARD_ATTEMPTS,
            DECLINED_COLUMN_TX_ID,
            txId
        )

    /**
     * The tx id is read before decrypting so a failure can be logged against it. A null decrypt
     * result becomes DECRYPTION_FAILED and no payment is built.
     */
    private fun toStoredDeclinedPayment(cursor: Cursor): PayPalOfflineDeclinedPaymentReadResult {
        val encryptedDeferredRequest = cursor.getString(DECLINED_COLUMN_INDEX_DEFERRED_REQUEST)
        val txId = cursor.getString(DECLINED_COLUMN_INDEX_TX_ID)

        val deferredRequest = encryptor.decrypt(encryptedDeferredRequest)
        if (deferredRequest == null) {
            logger.e("Failed to decrypt deferred request for tx_id: $txId")
            return PayPalOfflineDeclinedPaymentReadResult.Failed(PayPalRetrievePaymentFailureReason.DECRYPTION_FAILED)
        }

        return PayPalOfflineDeclinedPaymentReadResult.Success(PayPalStoredDeclinedPayment(
            localTransactionId = txId,
            userId = cursor.getString(DECLINED_COLUMN_INDEX_USER_ID),
            paymentSessionId = cursor.getString(DECLINED_COLUMN_INDEX_PAYMENT_SESSION_ID),
            localTransactionTime = cursor.getLong(DECLINED_COLUMN_INDEX_TX_TIME),
            expiryTime = cursor.getLong(DECLINED_COLUMN_INDEX_EXPIRY_TIME),
            deferredRequest = deferredRequest,
            forwardAttempts = cursor.getInt(DECLINED_COLUMN_INDEX_FORWARD_ATTEMPTS)
        ))
    }
    /**
     * This reads only four plain columns and never touches the encrypted request, so it cannot
     * fail on decryption.
     */
    private fun toStoredPaymentItem(cursor: Cursor) = SimplifiedStoredPayment(
        localTransactionId = cursor.getString(DECLINED_COLUMN_INDEX_TX_ID),
        paymentSessionId = cursor.getString(DECLINED_COLUMN_INDEX_PAYMENT_SESSION_ID),
        localTransactionTime = cursor.getLong(DECLINED_COLUMN_INDEX_TX_TIME),
        attempts = cursor.getInt(DECLINED_COLUMN_INDEX_FORWARD_ATTEMPTS)
    )

}
