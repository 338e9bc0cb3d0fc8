/*
 * Declares lookup and saving of reader configurations and builds the SQLite table that holds them,
 * one row per reader tag. The companion creates the table, upgrades older schemas and hands out
 * the database-backed implementation. The top-level constants give the column names, the
 * projection with its column indexes, and the WHERE clauses that implementation uses.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

interface ConfigurationStorage {
    fun get(tag: String, userId: String, userInfoHash: String, apiLevel: Int): ReaderConfiguration?
    fun store(tag: String, userId: String, userInoHash: String, apiLevel: Int, configuration: ReaderConfiguration)
    fun clear()
    fun get(tag: String): ReaderConfiguration?

    companion object : Storage.Helper {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_QUERY)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Versions below 3 lose all rows. The table is dropped and rebuilt with the current
            // schema, which already has store_and_forward, so the else branch must not also run.
            if (oldVersion < 3) {
                db.execSQL("DROP TABLE $TABLE_NAME")
                db.execSQL(CREATE_TABLE_QUERY)
            } else if (oldVersion < 5) {
                // Versions 3 and 4 keep their rows, and each row receives -1 for
                // store_and_forward. From version 5 on, nothing changes.
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_STORE_AND_FORWARD NUMERIC DEFAULT -1")
            }
        }

        fun create(db: DatabaseWrapper): ConfigurationStorage = ConfigurationStorageImpl(db)
    }
}

internal const val TABLE_NAME = "configuration"
internal const val COLUMN_TAG = "tag"
internal const val COLUMN_USER_ID = "user_id"
internal const val COLUMN_USER_INFO_HASH = "user_info_hash"
internal const val COLUMN_PLANET_API_LEVEL = "planet_api_level"
internal const val COLUMN_UPDATE_TIME = "update_time"
internal const val COLUMN_SOFTWARE_VERSION = "software_version"
internal const val COLUMN_FIRMWARE_VERSION = "firmware_version"
internal const val COLUMN_STORE_AND_FORWARD = "store_and_forward"
internal const val COLUMN_SOFTWARE_UPDATE = "software_update"
internal const val COLUMN_PIN_BY_PASS = "pin_by_pass"
internal const val COLUMN_COMMANDS = "commands"
/**
 * The order must match the COLUMN_INDEX constants below; for example, index 3 reads commands.
 */
internal val PROJECTION = arrayOf(
    COLUMN_UPDATE_TIME,
    COLUMN_SOFTWARE_UPDATE,
    COLUMN_PIN_BY_PASS,
    COLUMN_COMMANDS,
    COLUMN_SOFTWARE_VERSION,
    COLUMN_FIRMWARE_VERSION,
    COLUMN_USER_INFO_HASH,
    COLUMN_STORE_AND_FORWARD
)
internal const val COLUMN_INDEX_UPDATE_TIME = 0
internal const val COLUMN_INDEX_SOFTWARE_UPDATE = 1
internal const val COLUMN_INDEX_PIN_BY_PASS = 2
internal const val COLUMN_INDEX_COMMANDS = 3
internal const val COLUMN_INDEX_SOFTWARE_VERSION = 4
internal const val COLUMN_INDEX_FIRMWARE_VERSION = 5
internal const val COLUMN_INDEX_USER_INFO_HASH = 6
internal const val COLUMN_INDEX_STORE_AND_FORWARD = 7

/**
 * To make sure that we won't restore configuration from the other readers we using SELECTION_VALID_CONFIGURATION (tag, userId..)
 */
internal const val SELECTION_VALID_CONFIGURATION = """$COLUMN_TAG=? AND $COLUMN_USER_ID=? AND $COLUMN_PLANET_API_LEVEL=?"""
/**
 * Matches on tag alone and skips the user id and API level checks.
 */
internal const val SELECTION_READER_TAG = """$COLUMN_TAG=?"""

/**
 * UNIQUE ON CONFLICT REPLACE on tag makes an insert with an existing tag replace that row, so the
 * table keeps at most one configuration per reader.
 */
private const val CREATE_TABLE_QUERY = """CREATE TABLE $TABLE_NAME (
     $COLUMN_TAG TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,
     $COLUMN_USER_ID TEXT NOT NULL,
     $COLUMN_USER_INFO_HASH TEXT NOT NULL,
     $COLUMN_PLANET_API_LEVEL NUMERIC NOT NULL,
     $COLUMN_UPDATE_TIME NUMERIC NOT NULL,
     $COLUMN_SOFTWARE_VERSION TEXT NOT NULL,
     $COLUMN_FIRMWARE_VERSION TEXT NOT NULL,
     $COLUMN_SOFTWARE_UPDATE NUMERIC NOT NULL,
     $COLUMN_PIN_BY_PASS NUMERIC NOT NULL,
     $COLUMN_COMMANDS BLOB NOT NULL,
     $COLUMN_STORE_AND_FORWARD NUMERIC NOT NULL DEFAULT -1
)
"""
