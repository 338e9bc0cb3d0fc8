package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * db is called on every operation, so each call uses whatever database the supplier returns at
 * that moment.
 */
internal class OfflinePaymentDatabaseWrapperImpl(val db: () -> SQLiteDatabase) : OfflinePaymentDatabaseWrapper {

    override fun query(table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, limit: String?): Cursor = db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)

    /**
     * Returns the new row id, or -1 if the insert failed.
     */
    override fun insert(table: String, values: ContentValues) = db().insert(table, null, values)

    override fun delete(table: String, whereClause: String?, whereArgs: Array<String>?) = db().delete(table, whereClause, whereArgs)

    override fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?) = db().update(table, values, whereClause, whereArgs)

    /**
     * A null where clause deletes all rows and returns the count.
     */
    override fun deleteAll(table: String) = db().delete(table, null, null)

    override fun bumpAttempts(table: String, columnAttempts: String, columnTxId: String, txId: String) {
        // Only txId is bound as a parameter. Table and column names go into the SQL text, so they
        // must be plain identifiers.
        db().compileStatement("UPDATE $table SET $columnAttempts = $columnAttempts + 1 WHERE $columnTxId = ?").use {
            it.bindString(1, txId)
            it.execute()
        }
    }
}
