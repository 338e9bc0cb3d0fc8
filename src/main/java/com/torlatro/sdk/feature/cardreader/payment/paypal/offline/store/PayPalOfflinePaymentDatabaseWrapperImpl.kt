/*
 * Forwards each storage operation to the SQLiteDatabase returned by the db function. That function
 * is called again on every operation, so the database is only opened when it is actually used.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal class PayPalOfflinePaymentDatabaseWrapperImpl internal constructor(
    val db: () -> SQLiteDatabase
) : PayPalOfflinePaymentDatabaseWrapper {

    override fun insert(table: String, values: ContentValues): Long = db().insert(table, null, values)

    override fun query(
        table: String,
        projection: Array<String>,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        sortOrder: String?,
        limit: String?
    ): Cursor = db().query(table, projection, selection, selectionArgs, groupBy, having, sortOrder, limit)

    override fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = db().delete(table, whereClause, whereArgs)

    override fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int = db().update(table, values, whereClause, whereArgs)

    override fun bumpAttempts(table: String, columnAttempts: String, columnTxId: String, txId: String) {
        // Table and column names are placed directly into the SQL text, so callers must pass fixed
        // identifiers; only txId is bound as a parameter. use closes the compiled statement even
        // if execute throws.
        db().compileStatement("UPDATE $table SET $columnAttempts = $columnAttempts + 1 WHERE $columnTxId = ?")
            .use {
                it.bindString(1, txId)
                it.execute()
            }
    }

    /**
     * A null where clause deletes every row, and the return value is the number of rows removed.
     */
    override fun deleteAll(table: String): Int = db().delete(table, null, null)
}
