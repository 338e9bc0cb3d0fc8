package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

internal val PROJECTION = arrayOf(
    COLUMN_TX_ID,
    COLUMN_USER_ID,
    COLUMN_PAYMENT_SESSION_ID,
    COLUMN_TX_TIME,
    COLUMN_EXPIRY_TIME,
    COLUMN_DEFERRED_REQUEST,
    COLUMN_FORWARD_ATTEMPTS
)

internal const val TABLE_NAME = "offline_declined"
internal const val COLUMN_TX_ID = "tx_id"
internal const val COLUMN_USER_ID = "user_id"
internal const val COLUMN_PAYMENT_SESSION_ID = "payment_session_id"
internal const val COLUMN_TX_TIME = "tx_time"
internal const val COLUMN_EXPIRY_TIME = "expiry_time"
internal const val COLUMN_DEFERRED_REQUEST = "deferred_request"
internal const val COLUMN_FORWARD_ATTEMPTS = "forward_attempts"

internal const val SELECTION_BY_TX_ID = "$COLUMN_TX_ID = ?"


/**
 * These indexes are positions in PROJECTION and must change whenever its order changes; every read
 * in the storage relies on them with that projection.
 */
internal const val COLUMN_INDEX_TX_ID = 0
internal const val COLUMN_INDEX_USER_ID = 1
internal const val COLUMN_INDEX_PAYMENT_SESSION_ID = 2
internal const val COLUMN_INDEX_TX_TIME = 3
internal const val COLUMN_INDEX_EXPIRY_TIME = 4
internal const val COLUMN_INDEX_DEFERRED_REQUEST = 5
internal const val COLUMN_INDEX_FORWARD_ATTEMPTS = 6

/**
 * A second insert with an existing tx_id is dropped, not raised as an error, so the first stored
 * row wins.
 */
private const val CREATE_TABLE_QUERY = """CREATE TABLE $TABLE_NAME (
     $COLUMN_TX_ID TEXT NOT NULL UNIQUE ON CONFLICT IGNORE,
     $COLUMN_USER_ID TEXT NOT NULL,
     $COLUMN_PAYMENT_SESSION_ID TEXT NOT NULL,
     $COLUMN_TX_TIME NUMERIC NOT NULL,
     $COLUMN_EXPIRY_TIME NUMERIC NOT NULL,
     $COLUMN_DEFERRED_REQUEST TEXT NOT NULL,
     $COLUMN_FORWARD_ATTEMPTS INTEGER NOT NULL
)
"""
