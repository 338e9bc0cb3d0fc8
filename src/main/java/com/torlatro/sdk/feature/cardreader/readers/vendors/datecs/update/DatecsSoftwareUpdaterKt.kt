/*
 * Shared settings for the Datecs update flow: the update endpoint path, a 120-second reboot
 * timeout, a 750 ms batch delay, per-reader task-name prefixes and a lazily created logger.
 */
@file:JvmName("DatecsSoftwareUpdaterKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.util.Log

internal const val URL_DATECS_PAYMENT_UPDATE = "datecs/readersoftware/update"
internal const val REBOOT_TIMEOUT_SEC: Long = 120L
internal const val DELAY_TIMEOUT_MS: Long = 750L
internal const val REBOOT_TIMEOUT_TASK = "reboot-task-"
internal const val DELAY_TIMEOUT_TASK = "batch-delay-task-"

val Log.Companion.readerUpdater by lazy { Log["ReaderUpdater"] }
