/*
 * Checks a charge where the account offers the EXTRA_AMOUNT tip style and the merchant has
 * switched tipping on in the SDK's settings screen. The paired simulated reader is set to add a
 * tip of 200 to the charge of 1500. The test checks the page's answer, the backend's order and the
 * reader's own record.
 */
package com.telnoro.pos

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.features.ActionUtils
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader

/** `cobrar` where the account offers tips and the merchant switched tipping on: the customer tips on the reader. */
@RunWith(RobolectricTestRunner::class)
class CobroPropinaTest {

    @Test
    fun theCustomerTipsOnTheReader() {
        // Setting tip to 200 makes the simulated reader add that tip when the customer pays.
        val lector = emparejar(SimulatedReader(key = ByteArray(32) { it.toByte() })).apply { tip = 200 }
        val caja = Caja().apply { entrar("READ:PAYMENT WRITE:PAYMENT READ:USERINFO", tarjeta = StandInBackend.CardSettings(tipStyles = listOf("EXTRA_AMOUNT"))) }
        val ajustes = caja.abrir(ActionUtils.show(CardReaderAction.TippingSettings(ReaderModel.DatecsV3, ""), caja.activity))
        // The switch click turns tipping on. It has to happen before cobrar, because the charge
        // reads the setting.
        caja.vista<SwitchComponent>(ajustes, R.id.tipping_accept).performClick()
        caja.vista<android.view.View>(ajustes, R.id.tipping_selection)

        caja.pos.cobrar("venta-4", 1500, "p4")
        val pagado = caja.cerrada(caja.pantalla(), "p4")
        val pedido = TestTelnoroApp.payments.orders.values.single { it.reference == "venta-4" }
        // The order amount includes the tip, so 1500 charged plus 200 tipped gives 1700.
        assertEquals("true 1700 200", "${pagado.getBoolean("ok")} ${pedido.amount} ${pedido.tip}")
        // The reader records the same tip it added, as a Long.
        assertEquals(200L, lector.payments.last().tip)
    }
}
