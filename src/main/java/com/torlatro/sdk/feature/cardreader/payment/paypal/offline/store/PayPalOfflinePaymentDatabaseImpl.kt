/*
 * Opens the SQLite database through SQLiteOpenHelper and builds both payment storages on top of
 * it, giving each the same Encryptor. Table creation and upgrades are handed to both storages in
 * turn, so each one manages its own tables within the shared file.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torlatro.sdk.commons.Encryptor

internal class PayPalOfflinePaymentDatabaseImpl internal constructor(
    context: Context,
    private val encryptor: Encryptor
) : SQLiteOpenHelper(context, "PayPal-offline-payment.db", null, 1), PayPalOfflinePaymentDatabase {

    /**
     * Lazy, and given a function reference rather than a database, so nothing is opened until a
     * storage runs its first operation.
     */
    override val offlinePaymentStorage by lazy {
        PayPalOfflinePaymentStorage.create(PayPalOfflinePaymentDatabaseWrapperImpl(::getWritableDatabase), encryptor)
    }

    override val declinedOfflinePaymentStorage by lazy {
        PayPalDeclinedOfflinePaymentStorage.create(PayPalOfflinePaymentDatabaseWrapperImpl(::getWritableDatabase), encryptor)
    }

    override fun onCreate(db: SQLiteDatabase) {
        PayPalOfflinePaymentStorage.onCreate(db)
        PayPalDeclinedOfflinePaymentStorage.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        PayPalOfflinePaymentStorage.onUpgrade(db, oldVersion, newVersion)
        PayPalDeclinedOfflinePaymentStorage.onUpgrade(db, oldVersion, newVersion)
    }
}
