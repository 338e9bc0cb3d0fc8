/*
 * Model-dependent delays, in milliseconds, before an approved message counts as shown, plus the
 * prefix of the per-reader task key.
 */
@file:JvmName("TransactionApprovedMessageManagerKt")

package com.torlatro.sdk.feature.cardreader.payment

internal const val INTERVAL_ON_READER_MS = 1500L
internal const val INTERVAL_ON_DEVICE_MS = 2500L
internal const val INTERVAL_ON_V3_MS = 2000L

internal const val APPROVED_MESSAGE_TAG_PREFIX = "completed_message_"
