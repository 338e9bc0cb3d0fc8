/*
 * Holds file-private entry-mode labels for magnetic stripe, chip and contactless card entry.
 */
@file:JvmName("ReaderTransactionHerdAnalyticsReporterKt")

package com.torlatro.sdk.feature.cardreader.payment

private const val ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE"

private const val ENTRY_MODE_EMV = "EMV"

private const val ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV"
