/*
 * Declares package-wide shared state: one mutex and a boolean state flow starting at false, plus
 * two private constants.
 */
@file:JvmName("ReaderTransportKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

val readersMutex: Mutex = Mutex()

@Suppress("ConstPropertyName")
private const val POWER_STATE_ON: Byte = 0x31

/**
 * Ten seconds, in milliseconds.
 */
private const val SEND_TIMEOUT_DEFAULT = 10 * 1000L

val readersTransactionState: MutableStateFlow<Boolean> = MutableStateFlow(false)
