/*
 * Declares reconnect task-name prefix and one-second timeout constants.
 */
@file:JvmName("CardReaderStateObserverKt")

package com.torlatro.sdk.feature.cardreader.readers.manager

private const val RECONNECT_TIMEOUT_TASK = "reconnect-task-"
private const val RECONNECT_TIMEOUT_SEC = 1L
