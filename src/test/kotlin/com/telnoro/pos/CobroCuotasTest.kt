/*
 * Checks an instalment charge end to end: a paired reader, a merchant whose card settings offer
 * one, three or six instalments, then cobrar, the option picked on the screen, and the order
 * recorded.
 */
package com.telnoro.pos

import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import java.util.Currency
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader

/** `cobrar` where the account offers instalments: the merchant picks three on the payment screen. */
@RunWith(RobolectricTestRunner::class)
class CobroCuotasTest {

    @Test
    fun theOrderCarriesTheInstalmentsPicked() {
        // Paired before Caja is built, so the SDK finds the reader when the page starts.
        emparejar(SimulatedReader(key = ByteArray(32) { it.toByte() }))
        val caja = Caja().apply { entrar("READ:PAYMENT WRITE:PAYMENT READ:USERINFO", tarjeta = StandInBackend.CardSettings(instalments = listOf(1, 3, 6))) }

        caja.pos.cobrar("venta-5", 3000, "p5")
        val pantalla = caja.pantalla()
        // vista matches the whole text, so this label must equal the option row exactly; 3000 over
        // 3 instalments is 1000 each.
        caja.vista(pantalla, "3 x ${formatCurrency(Currency.getInstance("USD"), 1000)}").performClick()
        val pagado = caja.cerrada(pantalla, "p5")
        val pedido = TestTelnoroApp.payments.orders.values.single { it.reference == "venta-5" }
        // The three facts are joined in one string so a failure shows them together.
        assertEquals("true 3000 3", "${pagado.getBoolean("ok")} ${pedido.amount} ${pedido.instalments}")
    }
}
