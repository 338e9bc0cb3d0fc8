/*
 * Holds file-private string names for the barcode scanner analytics domain, subdomain, page,
 * action and JSON keys.
 */
@file:JvmName("BarcodeScannerAnalyticsReporterKt")

package com.torlatro.sdk.feature.cardreader.peripherals.barcode

private const val DOMAIN = "Peripherals"
private const val SUBDOMAIN = "BarcodeScanner"
private const val PAGE_BACKGROUND = "Background"
private const val ACTION_SCANNED = "Scanned"
private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_SCANNER_ID = "scannerId"
