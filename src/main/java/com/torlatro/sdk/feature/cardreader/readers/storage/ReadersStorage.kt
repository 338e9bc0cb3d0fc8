/*
 * Stores paired readers in the readers table of the shared database. replace writes a full row
 * keyed by tag and marks it enabled. disable sets that row's disabled flag. query reads back only
 * rows with disabled 0. Nothing here deletes rows, so a forgotten reader's row stays until replace
 * overwrites it. The companion creates and upgrades the table as one database helper and builds
 * the implementation over a DatabaseWrapper.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

/**
 * Paired readers by tag. A forgotten reader is disabled and no longer listed; pairing it again
 * enables it with its new info.
 */
interface ReadersStorage {
    fun replace(tag: String, info: CardReaderInfo)

    fun disable(tag: String)

    /**
     * The enabled readers.
     */
    fun query(): List<Pair<String, CardReaderInfo>>

    companion object : Storage.Helper {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_READERS_TABLE)
        }

        // Only creates the table when it is absent; an existing table keeps its columns.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL(CREATE_READERS_TABLE)
        }

        fun create(db: DatabaseWrapper): ReadersStorage = ReadersStorageImpl(db)
    }
}

private const val READERS_TABLE = "readers"
/**
 * The order sets the indexes that toReader reads: tag 0, model 1, name 2, and so on up to disabled
 * 12.
 */
private val READERS_COLUMNS = arrayOf(
    "tag", "model", "name", "color", "serial", "capabilities", "software_code", "software_name",
    "firmware_version", "bluetooth_version", "dukpt_ksn_size", "saf_tag", "disabled"
)
/**
 * bluetooth_version is the only nullable column; disabled defaults to 0.
 */
private val CREATE_READERS_TABLE = """CREATE TABLE IF NOT EXISTS $READERS_TABLE (
     tag TEXT NOT NULL PRIMARY KEY,
     model NUMERIC NOT NULL,
     name TEXT NOT NULL,
     color NUMERIC NOT NULL,
     serial TEXT NOT NULL,
     capabilities NUMERIC NOT NULL,
     software_code NUMERIC NOT NULL,
     software_name TEXT NOT NULL,
     firmware_version TEXT NOT NULL,
     bluetooth_version TEXT,
     dukpt_ksn_size NUMERIC NOT NULL,
     saf_tag NUMERIC NOT NULL,
     disabled NUMERIC NOT NULL DEFAULT 0
)
"""

private class ReadersStorageImpl(private val db: DatabaseWrapper) : ReadersStorage {

    /**
     * Relies on DatabaseWrapper.insert replacing on conflict, so a second call for the same tag
     * overwrites the old row, even a disabled one.
     */
    override fun replace(tag: String, info: CardReaderInfo) {
        val values = ContentValues()
        values.put("tag", tag)
        values.put("model", info.model.serialize())
        values.put("name", info.name)
        values.put("color", info.color.serialize())
        values.put("serial", info.serial)
        // Stored as a Long and read back with getLong before decodeFromInt.
        values.put("capabilities", info.capabilities.encodeToLong())
        values.put("software_code", info.software.softwareVersionCode)
        values.put("software_name", info.software.softwareVersionName)
        values.put("firmware_version", info.software.firmwareVersion)
        values.put("bluetooth_version", info.software.bluetoothVersion)
        values.put("dukpt_ksn_size", info.dukptKsnSize)
        values.put("saf_tag", info.safTag)
        values.put("disabled", 0)
        db.insert(READERS_TABLE, values)
    }

    override fun disable(tag: String) {
        // A tag with no row updates nothing.
        db.update(READERS_TABLE, ContentValues().apply { put("disabled", 1) }, "tag=?", arrayOf(tag))
    }

    /**
     * A null cursor gives an empty list. Rows whose model fails to deserialize are dropped, so the
     * list can be shorter than the number of enabled rows.
     */
    override fun query(): List<Pair<String, CardReaderInfo>> =
        db.query(READERS_TABLE, READERS_COLUMNS, "disabled=0", arrayOf())?.use { cursor ->
            val readers = mutableListOf<Pair<String, CardReaderInfo>>()
            while (cursor.moveToNext()) cursor.toReader()?.let(readers::add)
            readers
        } ?: emptyList()

    /**
     * A row of a model this build does not know is skipped.
     */
    private fun Cursor.toReader(): Pair<String, CardReaderInfo>? {
        // Indexes follow READERS_COLUMNS; disabled at 12 is not read, since the selection already
        // limits rows to enabled ones.
        val model = ReaderModel.deserialize(getInt(1)) ?: return null
        return getString(0) to CardReaderInfo(
            model = model,
            name = getString(2),
            color = ReaderColor.deserialize(getInt(3)),
            serial = getString(4),
            capabilities = ReaderCapabilities.decodeFromInt(getLong(5)),
            software = ReaderSoftwareInfo(getLong(6), getString(7), getString(8), if (isNull(9)) null else getString(9)),
            dukptKsnSize = getInt(10),
            safTag = getInt(11),
        )
    }
}
