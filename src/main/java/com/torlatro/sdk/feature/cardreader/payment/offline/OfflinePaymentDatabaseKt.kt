/*
 * Defines the database file name and schema version passed to the offline payment
 * SQLiteOpenHelper.
 */
@file:JvmName("OfflinePaymentDatabaseKt")

package com.torlatro.sdk.feature.cardreader.payment.offline

internal const val DB_NAME = "offline-payment.db"
internal const val DB_VERSION: Int = 3
