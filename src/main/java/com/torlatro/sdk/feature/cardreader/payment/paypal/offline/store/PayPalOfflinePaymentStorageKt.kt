/*
 * Defines the SQLite schema for the offline payments table: column names, the create statement, a
 * projection whose order the COLUMN_INDEX constants mirror so cursor reads can use fixed
 * positions, a tx_id lookup clause and a partial index. The create-table query must run before the
 * index query, because the index refers to the table.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import com.torlatro.sdk.commons.util.Log

internal const val TABLE_NAME = "offline"

internal const val COLUMN_TX_ID = "tx_id"

internal const val COLUMN_USER_ID = "user_id"

internal const val COLUMN_PAYMENT_SESSION_ID = "payment_session_id"

internal const val COLUMN_TX_TIME = "tx_time"

internal const val COLUMN_EXPIRY_TIME = "expiry_time"

internal const val COLUMN_TX_AMOUNT = "tx_amount"

internal const val COLUMN_DEFERRED_REQUEST = "deferred_request"

internal const val COLUMN_FORWARD_ATTEMPTS = "forward_attempts"

internal const val COLUMN_PROCESS_STATE = "process_state"

/**
 * tx_id is UNIQUE ON CONFLICT IGNORE, so an insert with a tx_id already present is silently
 * skipped instead of raising a constraint error.
 */
internal const val CREATE_TABLE_QUERY =
    "CREATE TABLE $TABLE_NAME (\n" +
        "     $COLUMN_TX_ID TEXT NOT NULL UNIQUE ON CONFLICT IGNORE,\n" +
        "     $COLUMN_USER_ID TEXT NOT NULL,\n" +
        "     $COLUMN_PAYMENT_SESSION_ID TEXT NOT NULL,\n" +
        "     $COLUMN_TX_TIME NUMERIC NOT NULL,\n" +
        "     $COLUMN_EXPIRY_TIME NUMERIC NOT NULL,\n" +
        "     $COLUMN_TX_AMOUNT NUMERIC NOT NULL,\n" +
        "     $COLUMN_DEFERRED_REQUEST TEXT NOT NULL,\n" +
        "     $COLUMN_FORWARD_ATTEMPTS INTEGER NOT NULL,\n" +
        "     $COLUMN_PROCESS_STATE INTEGER NOT NULL\n" +
        ")\n"

/**
 * Each index is its column's position in PROJECTION, so reordering PROJECTION without changing
 * these makes cursor reads take the wrong column.
 */
internal const val COLUMN_INDEX_TX_ID = 0

internal const val COLUMN_INDEX_USER_ID = 1

internal const val COLUMN_INDEX_PAYMENT_SESSION_ID = 2

internal const val COLUMN_INDEX_TX_TIME = 3

internal const val COLUMN_INDEX_EXPIRY_TIME = 4

internal const val COLUMN_INDEX_TX_AMOUNT = 5

internal const val COLUMN_INDEX_DEFERRED_REQUEST = 6

internal const val COLUMN_INDEX_FORWARD_ATTEMPTS = 7

internal const val COLUMN_INDEX_PROCESS_STATE = 8

internal val PROJECTION = arrayOf(
    COLUMN_TX_ID,
    COLUMN_USER_ID,
    COLUMN_PAYMENT_SESSION_ID,
    COLUMN_TX_TIME,
    COLUMN_EXPIRY_TIME,
    COLUMN_TX_AMOUNT,
    COLUMN_DEFERRED_REQUEST,
    COLUMN_FORWARD_ATTEMPTS,
    COLUMN_PROCESS_STATE
)

private const val SELECTION_BY_TX_ID = "$COLUMN_TX_ID = ?"

/**
 * The partial index covers only rows with zero forward attempts, ordered by tx_time; IF NOT EXISTS
 * lets the statement run more than once without failing.
 */
internal const val CREATE_INDEX_FORWARD_ATTEMPTS_TX_TIME =
    "CREATE INDEX IF NOT EXISTS idx_tx_time_unattempted ON $TABLE_NAME ($COLUMN_TX_TIME) " +
        "WHERE $COLUMN_FORWARD_ATTEMPTS = 0"

/**
 * The logger is built on first access and the same instance is reused afterwards.
 */
val Log.Companion.PayPalOfflinePaymentStorage: Log by lazy { Log["PayPalOfflinePaymentStorage"] }
