/*
 * Supplies the barcode scanner logger and the pure reducer that turns a manager action and the
 * current state into the next state, matching scanners by id and keeping them in insertion order.
 */
@file:JvmName("BarcodeScannerKt")

package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.util.Log

/**
 * The logger is created on first use and reused after that.
 */
private val barcodeScannerDelegate = lazy { Log.get("BarcodeScanner") }
internal val Log.Companion.barcodeScanner: Log by barcodeScannerDelegate

internal fun BarcodeScannerManager.Action.reduce(
    current: BarcodeScannerManager.State
) = when (this) {
    is BarcodeScannerManager.Action.AddBarcodeScanner -> reduce(current)
    is BarcodeScannerManager.Action.RemoveBarcodeScanner -> reduce(current)
}

/**
 * Adding a scanner whose id is already listed returns the current state unchanged, so the first
 * instance with that id stays; otherwise the scanner is appended.
 */
private fun BarcodeScannerManager.Action.AddBarcodeScanner.reduce(
    current: BarcodeScannerManager.State
) = when (current) {
    is BarcodeScannerManager.State.Empty ->
        BarcodeScannerManager.State.HasBarcodeScanners(listOf(scanner))
    is BarcodeScannerManager.State.HasBarcodeScanners ->
        if (current.scanners.any { it.id == scanner.id }) current
        else BarcodeScannerManager.State.HasBarcodeScanners(current.scanners + scanner)
}


private fun BarcodeScannerManager.Action.RemoveBarcodeScanner.reduce(
    current: BarcodeScannerManager.State
) = when (current) {
    is BarcodeScannerManager.State.Empty -> current
    is BarcodeScannerManager.State.HasBarcodeScanners -> {
        // Removing the last scanner collapses to Empty rather than an empty list: [a, b] minus b
        // gives HasBarcodeScanners([a]), then minus a gives Empty.
        current.scanners.filter { it.id != scannerId }.let {
            if (it.isEmpty()) BarcodeScannerManager.State.Empty
            else BarcodeScannerManager.State.HasBarcodeScanners(it)
        }
    }
}
