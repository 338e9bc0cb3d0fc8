package com.torlatro.sdk.feature.cardreader.payment.offline.store

/**
 * Column order here must match the COLUMN_INDEX_* constants below, since rows are read by
 * position.
 */
private val PROJECTION = arrayOf(
    COLUMN_TX_ID,
    COLUMN_TX_TIME,
    COLUMN_EXPIRY_TIME,
    COLUMN_DEFERRED_REQUEST,
    COLUMN_PAYMENT_SESSION_ID,
    COLUMN_FORWARD_ATTEMPTS
)

/**
 * Each index is the column's position in PROJECTION; reordering one requires reordering the other.
 */
private const val COLUMN_INDEX_TX_ID = 0
private const val COLUMN_INDEX_TX_TIME = 1
private const val COLUMN_INDEX_EXPIRY_TIME = 2
private const val COLUMN_INDEX_DEFERRED_REQUEST = 3
private const val COLUMN_INDEX_PAYMENT_SESSION_ID = 4
private const val COLUMN_INDEX_FORWARD_ATTEMPTS = 5

private const val TABLE_NAME = "offline_declined"
private const val COLUMN_TX_ID = "tx_id"
private const val COLUMN_TX_TIME = "tx_time"
private const val COLUMN_EXPIRY_TIME = "expiry_time"
private const val COLUMN_DEFERRED_REQUEST = "deferred_request"
private const val COLUMN_PAYMENT_SESSION_ID = "payment_session_id"
private const val COLUMN_FORWARD_ATTEMPTS = "forward_attempts"

/**
 * UNIQUE ON CONFLICT REPLACE means storing an existing tx_id overwrites that row rather than
 * failing.
 */
private const val CREATE_TABLE_QUERY = "CREATE TABLE $TABLE_NAME (\n" +
    "     $COLUMN_TX_ID TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n" +
    "     $COLUMN_TX_TIME NUMERIC NOT NULL,\n" +
    "     $COLUMN_EXPIRY_TIME NUMERIC NOT NULL,\n" +
    "     $COLUMN_DEFERRED_REQUEST TEXT NOT NULL,\n" +
    "     $COLUMN_PAYMENT_SESSION_ID TEXT NOT NULL,\n" +
    "     $COLUMN_FORWARD_ATTEMPTS INTEGER NOT NULL\n" +
    ")\n"

private const val SELECTION_BY_TX_ID = "$COLUMN_TX_ID = ?"
