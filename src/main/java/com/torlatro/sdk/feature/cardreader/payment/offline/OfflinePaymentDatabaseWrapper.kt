/*
 * Abstracts the SQLite operations the offline storages need, mirroring SQLiteDatabase query,
 * insert, delete and update. It adds helpers to clear a table and to increment a per-transaction
 * attempts counter.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.ContentValues
import android.database.Cursor

interface OfflinePaymentDatabaseWrapper {

    fun query(tableName: String, projection: Array<String>?, selection: String? = null, selectionArgs: Array<String>? = null, groupBy: String? = null, having: String? = null, sortOrder: String? = null, limit: String? = null): Cursor

    fun insert(tableName: String, values: ContentValues): Long

    fun delete(tableName: String, selection: String?, selectionArgs: Array<String>?): Int

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int

    fun deleteAll(tableName: String): Int

    /**
     * Increments the attempts column of the rows whose transaction-id column equals txId.
     */
    fun bumpAttempts(table: String, columnAttempts: String, columnTxId: String, txId: String)

}
