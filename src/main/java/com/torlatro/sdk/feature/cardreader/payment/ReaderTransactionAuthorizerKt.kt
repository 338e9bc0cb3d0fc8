/*
 * Exposes a lazily created transaction logger tagged ReaderTransactionAuthorizer through Log's
 * companion.
 */
@file:JvmName("ReaderTransactionAuthorizerKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

val Log.Companion.ReaderTransactionAuthorizer: Log by lazy {
    Log.transaction.get("ReaderTransactionAuthorizer")
}

private const val ONLINE_PIN_CONTEXT = "op"
