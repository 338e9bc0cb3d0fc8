/*
 * Defines the schema of the offline payments table: column names, their positional indexes, the
 * full projection, the create statements and the selection by transaction id. The COLUMN_INDEX_*
 * values are the positions of the matching names in PROJECTION, so the two must change together.
 * The file also provides a logger tag created lazily on first use.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.commons.util.Log

/**
 * Indexes 0 through 9 follow the order of PROJECTION. For example, forward_attempts is ninth in
 * PROJECTION and so has index 8.
 */
internal const val COLUMN_INDEX_TX_ID = 0

internal const val COLUMN_INDEX_USER_ID = 1

internal const val COLUMN_INDEX_PAYMENT_SESSION_ID = 2

internal const val COLUMN_INDEX_REFERENCES = 3

internal const val COLUMN_INDEX_TX_TIME = 4

internal const val COLUMN_INDEX_EXPIRY_TIME = 5

internal const val COLUMN_INDEX_TX_AMOUNT = 6

internal const val COLUMN_INDEX_DEFERRED_REQUEST = 7

internal const val COLUMN_INDEX_FORWARD_ATTEMPTS = 8

internal const val COLUMN_INDEX_PROCESS_STATE = 9

internal const val COLUMN_TX_ID = "tx_id"

/**
 * SQL QUERIES
 */
internal const val SELECTION_BY_TX_ID = "$COLUMN_TX_ID = ?"

internal const val COLUMN_USER_ID = "user_id"

internal const val COLUMN_PAYMENT_SESSION_ID = "payment_session_id"

internal const val COLUMN_REFERENCES = "tx_references"

internal const val COLUMN_TX_TIME = "tx_time"

internal const val COLUMN_EXPIRY_TIME = "expiry_time"

internal const val COLUMN_TX_AMOUNT = "tx_amount"

internal const val COLUMN_DEFERRED_REQUEST = "deferred_request"

internal const val COLUMN_FORWARD_ATTEMPTS = "forward_attempts"

internal const val COLUMN_PROCESS_STATE = "process_state"

/**
 * The order here defines what the cursor mappers read at each COLUMN_INDEX_* position.
 */
internal val PROJECTION: Array<String> = arrayOf(
    COLUMN_TX_ID,
    COLUMN_USER_ID,
    COLUMN_PAYMENT_SESSION_ID,
    COLUMN_REFERENCES,
    COLUMN_TX_TIME,
    COLUMN_EXPIRY_TIME,
    COLUMN_TX_AMOUNT,
    COLUMN_DEFERRED_REQUEST,
    COLUMN_FORWARD_ATTEMPTS,
    COLUMN_PROCESS_STATE
)

private const val COLUMN_OFFLINE_RECEIPT_DATA = "offline_receipt_data"

internal const val TABLE_NAME = "offline"

/**
 * UNIQUE ON CONFLICT REPLACE on tx_id makes a plain insert with an existing id replace that row.
 */
private const val CREATE_TABLE_QUERY = """CREATE TABLE $TABLE_NAME (
     $COLUMN_TX_ID TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,
     $COLUMN_USER_ID TEXT NOT NULL,
     $COLUMN_PAYMENT_SESSION_ID TEXT NOT NULL,
     $COLUMN_REFERENCES TEXT NOT NULL,
     $COLUMN_TX_TIME NUMERIC NOT NULL,
     $COLUMN_EXPIRY_TIME NUMERIC NOT NULL,
     $COLUMN_TX_AMOUNT NUMERIC NOT NULL,
     $COLUMN_DEFERRED_REQUEST TEXT NOT NULL,
     $COLUMN_FORWARD_ATTEMPTS INTEGER NOT NULL,
     $COLUMN_PROCESS_STATE INTEGER NOT NULL
)
"""

/**
 * The index covers only rows with forward_attempts = 0, ordered by tx_time.
 */
private const val CREATE_INDEX_FORWARD_ATTEMPTS_TX_TIME = "CREATE INDEX IF NOT EXISTS idx_tx_time_unattempted ON $TABLE_NAME ($COLUMN_TX_TIME) WHERE $COLUMN_FORWARD_ATTEMPTS = 0"

/**
 * Logging
 */
private val offlinePaymentStorageDelegate = lazy {
    Log.get("OfflinePaymentStorage")
}

/**
 * The logger is created by lazy on first access and reused afterwards.
 */
internal val Log.Companion.offlinePaymentStorage by offlinePaymentStorageDelegate
