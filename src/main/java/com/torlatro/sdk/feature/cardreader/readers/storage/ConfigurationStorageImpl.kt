/*
 * Reads and writes reader configurations in the configuration table through DatabaseWrapper. store
 * writes every column from a ReaderConfiguration. The two get methods read the first matching row
 * back through the shared projection and index constants, turning stored integers back into
 * enum-like values and the blob back into named commands. The strict get restores a row only when
 * tag, user id, API level and user info hash all match, while the tag-only get accepts any row for
 * the tag.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.configuration.readerConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import java.io.IOException

class ConfigurationStorageImpl(private val db: DatabaseWrapper) : ConfigurationStorage {
    override fun clear() {
        // A null where clause deletes every row.
        db.delete(TABLE_NAME, null, arrayOf())
    }

    override fun get(tag: String, userId: String, userInfoHash: String, apiLevel: Int): ReaderConfiguration? {
        // If the query returns a null cursor, the result is null.
        return db
            .query(TABLE_NAME, PROJECTION, SELECTION_VALID_CONFIGURATION, arrayOf(tag, userId, apiLevel.toString()))
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    try {
                        val restoredUserInfoHash = cursor.getString(COLUMN_INDEX_USER_INFO_HASH)
                        // The hash is compared here rather than in SQL. A row with a different
                        // hash is still found, but it is only logged and the method falls through
                        // to null.
                        if (restoredUserInfoHash == userInfoHash) {
                            // This return leaves get directly. Because use is inline, the cursor
                            // is still closed.
                            return ReaderConfiguration.create(
                                firmwareVersion = cursor.getString(COLUMN_INDEX_FIRMWARE_VERSION),
                                softwareVersion = cursor.getString(COLUMN_INDEX_SOFTWARE_VERSION),
                                pinByPassSupport = PinByPassSupported.deserialize(cursor.getInt(COLUMN_INDEX_PIN_BY_PASS)),
                                softwareUpdate = ReaderSoftwareUpdate.deserialize(cursor.getInt(COLUMN_INDEX_SOFTWARE_UPDATE)),
                                namedCommands = cursor.getBlob(COLUMN_INDEX_COMMANDS),
                                timestamp = cursor.getLong(COLUMN_INDEX_UPDATE_TIME),
                                storeAndForwardSupport = StoreAndForwardSupported.deserialize(cursor.getInt(
                                    COLUMN_INDEX_STORE_AND_FORWARD)),
                            )
                        } else {
                            Log.readerConfigurator.w("User info hash changed. $restoredUserInfoHash != $userInfoHash")
                        }
                    } catch (e: IOException) {
                        // An IOException while rebuilding the configuration is logged, and null is
                        // returned instead of throwing.
                        Log.readerConfigurator.e("Can't restore previous configuration for $tag", e)
                    }
                }
                // Reached when no row matches, the hash differs or rebuilding failed.
                null
            }
    }

    override fun store(tag: String, userId: String, userInoHash: String, apiLevel: Int, configuration: ReaderConfiguration) {
        val insertValues = ContentValues()

        insertValues.put(COLUMN_TAG, tag)
        insertValues.put(COLUMN_USER_ID, userId)
        insertValues.put(COLUMN_USER_INFO_HASH, userInoHash)
        insertValues.put(COLUMN_PLANET_API_LEVEL, apiLevel)
        insertValues.put(COLUMN_UPDATE_TIME, configuration.timestamp)
        insertValues.put(COLUMN_SOFTWARE_VERSION, configuration.softwareVersion)
        insertValues.put(COLUMN_FIRMWARE_VERSION, configuration.firmwareVersion)
        // Enum-like fields are saved as their serialize() integers, which get turns back with
        // deserialize.
        insertValues.put(COLUMN_PIN_BY_PASS, configuration.pinByPassSupport.serialize())
        insertValues.put(COLUMN_SOFTWARE_UPDATE, configuration.softwareUpdate.serialize())
        insertValues.put(COLUMN_COMMANDS, configuration.serializeCommands())
        insertValues.put(COLUMN_STORE_AND_FORWARD, configuration.storeAndForwardSupport.serialize())

        // Because tag is unique with conflict replace, storing tag A twice leaves one row that
        // holds the second call's values.
        db.insert(TABLE_NAME, insertValues)
    }

    override fun get(tag: String): ReaderConfiguration? {
        // Uses the same row mapping as the strict get, but with no user id, API level or hash
        // check.
        return db.query(TABLE_NAME, PROJECTION, SELECTION_READER_TAG, arrayOf(tag))?.use { cursor ->
            if (cursor.moveToFirst()) {
                try {
                    return ReaderConfiguration.create(
                        firmwareVersion = cursor.getString(COLUMN_INDEX_FIRMWARE_VERSION),
                        softwareVersion = cursor.getString(COLUMN_INDEX_SOFTWARE_VERSION),
                        pinByPassSupport = PinByPassSupported.deserialize(cursor.getInt(COLUMN_INDEX_PIN_BY_PASS)),
                        softwareUpdate = ReaderSoftwareUpdate.deserialize(cursor.getInt(COLUMN_INDEX_SOFTWARE_UPDATE)),
                        namedCommands = cursor.getBlob(COLUMN_INDEX_COMMANDS),
                        timestamp = cursor.getLong(COLUMN_INDEX_UPDATE_TIME),
                        storeAndForwardSupport = StoreAndForwardSupported.deserialize(cursor.getInt(
                            COLUMN_INDEX_STORE_AND_FORWARD)),
                    )
                } catch (e: IOException) {
                    Log.readerConfigurator.e("Can't restore previous configuration for $tag", e)
                }
            }
            null
        }
    }
}
