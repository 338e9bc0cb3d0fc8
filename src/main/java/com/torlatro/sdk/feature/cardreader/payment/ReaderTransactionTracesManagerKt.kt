/*
 * Logger for the transaction trace tables, and the switch that turns tracing on.
 */
@file:JvmName("ReaderTransactionTracesManagerKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

val Log.Companion.TransactionTrace: Log by lazy {
    Log["TransactionTrace"]
}

internal const val TRACE_ENABLED = false
