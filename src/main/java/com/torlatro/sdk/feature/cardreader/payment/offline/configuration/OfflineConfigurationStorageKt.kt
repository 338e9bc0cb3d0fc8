/*
 * Holds a private preferences file name equal to the one the storage opens.
 */
@file:JvmName("OfflineConfigurationStorageKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.configuration

private const val PREF_NAME = "Offline-Configuration-Storage"
