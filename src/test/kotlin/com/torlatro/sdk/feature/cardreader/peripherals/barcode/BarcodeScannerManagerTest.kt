/*
 * Drives BarcodeScannerManager with add and remove actions and checks its state. While scanners
 * remain, the state is HasBarcodeScanners, listed in the order they were first added; after the
 * last is removed, it is Empty.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.state.MutableState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerManagerTest {
    /**
     * Connected from the start; only its id matters to the manager here.
     */
    private class Scanner(override val id: String) : BarcodeScanner {
        override val state = MutableState.create<BarcodeScanner.State>(BarcodeScanner.State.Connected)
    }

    @Test
    fun registryKeepsOneScannerPerIdUntilTheLastIsRemoved() {
        val manager = BarcodeScannerManager.create()
        val a = Scanner("a")
        manager.action(BarcodeScannerManager.Action.AddBarcodeScanner(a))
        manager.action(BarcodeScannerManager.Action.AddBarcodeScanner(Scanner("b")))
        // A second scanner with id a is ignored: the list keeps the first instance, as assertSame
        // checks.
        manager.action(BarcodeScannerManager.Action.AddBarcodeScanner(Scanner("a")))
        // Casts on each call, so it throws once the state is no longer HasBarcodeScanners.
        val ids = { (manager.state.value as BarcodeScannerManager.State.HasBarcodeScanners).scanners.map { it.id } }
        assertEquals(listOf("a", "b"), ids())
        assertSame(a, (manager.state.value as BarcodeScannerManager.State.HasBarcodeScanners).scanners.first())

        manager.action(BarcodeScannerManager.Action.RemoveBarcodeScanner("b"))
        assertEquals(listOf("a"), ids())
        manager.action(BarcodeScannerManager.Action.RemoveBarcodeScanner("a"))
        // Empty is a single object, so identity holds.
        assertSame(BarcodeScannerManager.State.Empty, manager.state.value)
    }
}
