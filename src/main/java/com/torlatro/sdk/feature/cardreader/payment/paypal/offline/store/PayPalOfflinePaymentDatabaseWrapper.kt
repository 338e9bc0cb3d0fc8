/*
 * Small set of SQLite operations that the payment storages call, so they use this interface
 * instead of SQLiteDatabase directly.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.content.ContentValues
import android.database.Cursor

interface PayPalOfflinePaymentDatabaseWrapper {
    fun insert(table: String, values: ContentValues): Long

    fun query(
        table: String,
        projection: Array<String>,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        groupBy: String? = null,
        having: String? = null,
        sortOrder: String? = null,
        limit: String? = null
    ): Cursor

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int

    /**
     * Adds one to columnAttempts in the rows of table whose columnTxId equals txId, as a single
     * UPDATE statement.
     */
    fun bumpAttempts(table: String, columnAttempts: String, columnTxId: String, txId: String)

    fun deleteAll(table: String): Int
}
