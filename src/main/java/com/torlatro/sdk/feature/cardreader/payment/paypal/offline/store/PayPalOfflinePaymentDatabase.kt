/*
 * Entry point to the offline payment store: one database that exposes a storage for offline
 * payments and one for declined offline payments, built by create with an Encryptor that the
 * implementation passes to both storages.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.commons.Encryptor

private const val DB_NAME = "PayPal-offline-payment.db"

private const val DB_VERSION = 1

/**
 * Storage to keep offline payments
 */
internal interface PayPalOfflinePaymentDatabase {
    val offlinePaymentStorage: PayPalOfflinePaymentStorage

    val declinedOfflinePaymentStorage: PayPalDeclinedOfflinePaymentStorage

    /**
     * Schema callbacks matching SQLiteOpenHelper's creation and upgrade hooks.
     */
    interface Helper {
        fun onCreate(db: SQLiteDatabase)
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }

    companion object {
        fun create(
            context: Context,
            encryptor: Encryptor
        ): PayPalOfflinePaymentDatabase = PayPalOfflinePaymentDatabaseImpl(context, encryptor)
    }
}
