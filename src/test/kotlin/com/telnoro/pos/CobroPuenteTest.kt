/*
 * Runs three charges in a row on one paired simulated reader and checks the page's answer and the
 * backend's and reader's records for each. The charge of 1500 is approved, 1013 is declined by the
 * backend, and 600 is approved after the decline. The screen is captured before waiting so that
 * the following calls act on that payment's screen.
 */
package com.telnoro.pos

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.reader.SimulatedReader

/** `cobrar` from the page: a card payment on the paired reader, through the SDK's payment screens. */
@RunWith(RobolectricTestRunner::class)
class CobroPuenteTest {

    @Test
    fun chargesAreApprovedOrDeclinedByTheBackend() {
        val lector = emparejar(SimulatedReader(key = ByteArray(32) { it.toByte() }))
        val caja = Caja().apply { entrar("READ:PAYMENT WRITE:PAYMENT READ:USERINFO") }
        // This payments backend is shared by the app, so its records can be checked after each
        // charge.
        val pagos = TestTelnoroApp.payments

        caja.pos.cobrar("venta-1", 1500, "p1")
        val aprobado = caja.cerrada(caja.pantalla(), "p1")
        assertEquals("cobro true", "${aprobado.getString("tipo")} ${aprobado.getBoolean("ok")}")
        // An approved charge appears among the backend's card payments under its reference.
        assertEquals(1500L, pagos.cardPayments.payments.values.single { it.reference == "venta-1" }.amount)
        assertEquals(1500L, lector.payments.last().amount)

        caja.pos.cobrar("venta-2", 1013, "p2")
        val pantalla = caja.pantalla()
        // The test waits until the reader displays the payment-cancelled screen, so salir runs
        // only after the decline has finished.
        caja.esperar { lector.display?.takeIf { it == "screen ${ReaderScreen.PaymentCancelled.id}" } }
        val rechazado = caja.salir(pantalla, "p2")
        assertEquals("cobro false", "${rechazado.getString("tipo")} ${rechazado.getBoolean("ok")}")
        // A declined charge leaves its order with status DECLINED.
        assertEquals("DECLINED", pagos.orders.values.single { it.reference == "venta-2" }.status)

        // The declined payment leaves the reader free for the next one.
        caja.pos.cobrar("venta-3", 600, "p3")
        assertEquals(true, caja.cerrada(caja.pantalla(), "p3").getBoolean("ok"))
        // The reader's last record is this third payment, which shows it took a new charge after
        // the decline.
        assertEquals(600L, lector.payments.last().amount)
    }
}
