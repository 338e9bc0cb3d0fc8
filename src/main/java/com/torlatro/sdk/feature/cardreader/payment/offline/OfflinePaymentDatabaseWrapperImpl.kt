/*
 * Forwards each wrapper call to the SQLiteDatabase returned by the supplied function, fetching it
 * anew on every call instead of holding a reference.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal class OfflinePaymentDatabaseWrapperImpl(val db: () -> SQLiteDatabase) : OfflinePaymentDatabaseWrapper {

    override fun query(tableName: String, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, sortOrder: String?, limit: String?): Cursor = db().query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit)

    override fun insert(tableName: String, values: ContentValues) = db().insert(tableName, null, values)

    override fun delete(tableName: String, selection: String?, selectionArgs: Array<String>?) = db().delete(tableName, selection, selectionArgs)

    override fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?) = db().update(table, values, whereClause, whereArgs)

    /**
     * A null where clause makes SQLiteDatabase delete every row and return the number removed.
     */
    override fun deleteAll(tableName: String) = db().delete(tableName, null, null)

    override fun bumpAttempts(table: String, columnAttempts: String, columnTxId: String, txId: String) {
        // Table and column names are placed into the SQL text, while txId is bound as a parameter.
        // The use block closes the compiled statement even if execute throws.
        db().compileStatement("UPDATE $table SET $columnAttempts = $columnAttempts + 1 WHERE $columnTxId = ?").use {
            it.bindString(1, txId)
            it.execute()
        }
    }
}
