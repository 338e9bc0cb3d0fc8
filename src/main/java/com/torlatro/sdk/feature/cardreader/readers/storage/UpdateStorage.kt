/*
 * Persists one Update per reader tag in the updates table. store flattens the command list into a
 * blob, a count followed by each command's own serialization, and inserts it, replacing any
 * earlier update for that tag. get reads the row back and rebuilds the commands in the same order.
 * A missing row and a blob that fails to parse both give null.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * A fetched firmware update: the commands to run on the reader, the backend's conversation
 * context and the hash of the session it was fetched for.
 */
class Update(val context: String, val commands: List<ParametrisedCommand>, val hash: String)

/**
 * The last fetched update of each reader, so an interrupted update resumes without fetching it
 * again.
 */
interface UpdateStorage {
    fun get(tag: String): Update?

    fun store(tag: String, update: Update)

    companion object : Storage.Helper {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_UPDATES_TABLE)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL(CREATE_UPDATES_TABLE)
        }

        fun create(db: DatabaseWrapper): UpdateStorage = UpdateStorageImpl(db)
    }
}

private const val UPDATES_TABLE = "updates"
private const val CREATE_UPDATES_TABLE = """CREATE TABLE IF NOT EXISTS $UPDATES_TABLE (
     tag TEXT NOT NULL PRIMARY KEY,
     context TEXT NOT NULL,
     hash TEXT NOT NULL,
     commands BLOB NOT NULL
)
"""

private class UpdateStorageImpl(private val db: DatabaseWrapper) : UpdateStorage {

    override fun get(tag: String): Update? =
        db.query(UPDATES_TABLE, arrayOf("context", "hash", "commands"), "tag=?", arrayOf(tag))?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            // An IOException while parsing, such as a blob that ends early, gives null rather than
            // a partial Update.
            try {
                val input = DataInputStream(cursor.getBlob(2).inputStream())
                // The first four bytes are the count; for example, a blob starting 00 00 00 02 is
                // read as two commands, each deserialized from the stream in turn.
                Update(cursor.getString(0), List(input.readInt()) { ParametrisedCommand.deserialize(input) }, cursor.getString(1))
            } catch (e: IOException) {
                null
            }
        }

    override fun store(tag: String, update: Update) {
        val commands = ByteArrayOutputStream().also { bytes ->
            val out = DataOutputStream(bytes)
            // The count goes first so get knows how many commands to read back.
            out.writeInt(update.commands.size)
            update.commands.forEach { it.serialize(out) }
        }
        val values = ContentValues()
        values.put("tag", tag)
        values.put("context", update.context)
        values.put("hash", update.hash)
        values.put("commands", commands.toByteArray())
        // Insert replaces on conflict, so the last update stored for a tag wins.
        db.insert(UPDATES_TABLE, values)
    }
}
