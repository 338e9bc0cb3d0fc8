package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The readers' persistent storage: one SQLite database for paired readers, their configuration
 * and pending updates, and the key store for the readers' channel keys.
 */
internal interface Storage {
    val configuration: ConfigurationStorage
    val encryptionKeys: EncryptionKeysStorage
    val readers: ReadersStorage
    val update: UpdateStorage

    /**
     * Creates and upgrades the tables of one part of the database.
     */
    interface Helper {
        fun onCreate(db: SQLiteDatabase)
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }

    companion object {
        /**
         * The storage created last, for the transports that look keys up by reader.
         */
        @Volatile
        var storage: Storage? = null
            private set

        /**
         * [password] protects the key store where the platform has no keystore of its own.
         */
        fun create(context: Context, password: String): Storage {
            val db = DatabaseWrapperImpl(context.applicationContext, listOf(ConfigurationStorage, ReadersStorage, UpdateStorage))
            return object : Storage {
                override val configuration = ConfigurationStorage.create(db)
                override val encryptionKeys = EncryptionKeysStorage.create(context.applicationContext, password)
                override val readers = ReadersStorage.create(db)
                override val update = UpdateStorage.create(db)
            }.also { storage = it }
        }
    }
}

interface DatabaseWrapper {
    fun query(table: String, projection: Array<String>, selection: String?, selectionArgs: Array<String>): Cursor?

    /**
     * Inserts a row, replacing the row it conflicts with.
     */
    fun insert(table: String, values: ContentValues)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>)
}

private const val DATABASE_NAME = "readers.db"
private const val DATABASE_VERSION = 5

private class DatabaseWrapperImpl(context: Context, private val helpers: List<Storage.Helper>) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION), DatabaseWrapper {

    override fun onCreate(db: SQLiteDatabase) = helpers.forEach { it.onCreate(db) }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        helpers.forEach { it.onUpgrade(db, oldVersion, newVersion) }

    override fun query(table: String, projection: Array<String>, selection: String?, selectionArgs: Array<String>): Cursor? =
        readableDatabase.query(table, projection, selection, selectionArgs, null, null, null)

    override fun insert(table: String, values: ContentValues) {
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>) {
        writableDatabase.update(table, values, whereClause, whereArgs)
    }

    override fun delete(table: String, whereClause: String?, whereArgs: Array<String>) {
        writableDatabase.delete(table, whereClause, whereArgs)
    }
}
