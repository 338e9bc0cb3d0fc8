/*
 * Tests the page bridge's refund call against a backend seeded with two card payments, of 1500 and
 * 2000. The nested reembolso helper runs each refund in a fixed order: it makes the bridge call,
 * finds the shown screen, waits for the confirm button to be enabled, clicks it, and returns the
 * JSON that caja.cerrada yields for that call's pid. The refunded totals are then read back from
 * the backend's payment records.
 */
package com.telnoro.pos

import android.widget.Button
import com.torlatro.sdk.feature.cardreader.ui.R as UiR
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StandInCardPayments

/** `reembolsar` from the page: the refund screen shows the payment the stand-in holds and refunds on confirm. */
@RunWith(RobolectricTestRunner::class)
class ReembolsoPuenteTest {

    @Test
    fun refundsAPaymentInFullAndInPartAndRefusesMoreThanIsLeft(): Unit = with(TestTelnoroApp) {
        val pagos = StandInCardPayments(backend)
        // Each payment is keyed by its card id (card-1, card-2) for the refunded lookups below,
        // while the page refers to it by its sale id (venta-1, venta-2).
        pagos.add(StandInCardPayments.CardPayment("venta-1", "card-1", 1500))
        pagos.add(StandInCardPayments.CardPayment("venta-2", "card-2", 2000))
        val caja = Caja()
        caja.entrar("READ:PAYMENT WRITE:PAYMENT WRITE:REFUND READ:USERINFO")

        fun reembolso(pago: String, importe: Long, pid: String): JSONObject {
            caja.pos.reembolsar("devolucion-$pid", importe, pago, pid)
            val screen = caja.pantalla()
            // The click waits until the confirm button reports isEnabled, so the confirm button is
            // not pressed while it is still disabled.
            caja.esperar { caja.vista<Button>(screen, UiR.id.refunds_button_confirm).takeIf { it.isEnabled } }.performClick()
            return caja.cerrada(screen, pid)
        }

        assertEquals(true, reembolso("venta-1", 1500, "p1").getBoolean("ok"))
        // This is a partial refund: 500 of venta-2's 2000, which leaves 1500 refundable.
        assertEquals(true, reembolso("venta-2", 500, "p2").getBoolean("ok"))
        // The refunded totals, read by card id, show that both refunds reached the backend with
        // their exact amounts.
        assertEquals(listOf(1500L, 500L), listOf(pagos.payments.getValue("card-1").refunded, pagos.payments.getValue("card-2").refunded))
        // 1600 of the 1500 left: the backend's code becomes the refund's failure reason.
        val refused = reembolso("venta-2", 1600, "p3")
        assertEquals(false, refused.getBoolean("ok"))
        assertEquals("AmountTooHigh", refused.getString("motivo"))
        // The refused attempt leaves card-2's refunded total at 500, so none of the 1600 was
        // applied.
        assertEquals(500L, pagos.payments.getValue("card-2").refunded)
    }
}
