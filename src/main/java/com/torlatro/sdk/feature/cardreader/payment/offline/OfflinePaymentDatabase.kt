/*
 * Exposes the offline payment database as two storages, one for offline payments and one for
 * declined offline payments. A Helper contract covers schema creation and upgrades, and the
 * companion creates the SQLite-backed implementation from an Android Context.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.OfflinePaymentStorage

interface OfflinePaymentDatabase {

    val offlinePaymentStorage: OfflinePaymentStorage
    val declinedOfflinePaymentStorage: DeclinedOfflinePaymentStorage

    interface Helper {
        fun onCreate(db: SQLiteDatabase)
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }

    companion object {
        fun create(context: Context): OfflinePaymentDatabase {
            return OfflinePaymentDatabaseImpl(context = context)
        }
    }
}
