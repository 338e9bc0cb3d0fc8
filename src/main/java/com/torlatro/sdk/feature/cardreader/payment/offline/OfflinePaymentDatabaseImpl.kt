/*
 * Backs the offline payment database with an SQLiteOpenHelper built from DB_NAME and DB_VERSION.
 * Table creation and upgrades are handed to the two storage classes in turn.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.OfflinePaymentStorage

internal class OfflinePaymentDatabaseImpl(
    context: Context
) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION), OfflinePaymentDatabase {

    /**
     * Built on first access. The wrapper gets a reference to getWritableDatabase rather than a
     * database, so the file is opened only when a storage operation runs, not when the storage is
     * created.
     */
    override val offlinePaymentStorage: OfflinePaymentStorage by lazy {
        OfflinePaymentStorage.create(OfflinePaymentDatabaseWrapperImpl(db = ::getWritableDatabase))
    }

    override val declinedOfflinePaymentStorage: DeclinedOfflinePaymentStorage by lazy {
        DeclinedOfflinePaymentStorage.create(OfflinePaymentDatabaseWrapperImpl(db = ::getWritableDatabase))
    }

    override fun onCreate(db: SQLiteDatabase) {
        OfflinePaymentStorage.onCreate(db)
        DeclinedOfflinePaymentStorage.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        OfflinePaymentStorage.onUpgrade(db, oldVersion, newVersion)
        DeclinedOfflinePaymentStorage.onUpgrade(db, oldVersion, newVersion)
    }
}
