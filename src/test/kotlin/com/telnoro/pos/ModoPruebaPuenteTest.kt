package com.telnoro.pos

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.torlatro.sdk.feature.cardreader.ui.R as UiR
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dev mode: the reader settings, refund and payment screens from the page, with no reader and no card payment backend. */
@RunWith(RobolectricTestRunner::class)
class ModoPruebaPuenteTest {

    @Test
    fun settingsRefundAndPaymentScreensRunWithoutReaderOrBackend(): Unit = with(TestTelnoroApp) {
        val caja = Caja(devMode = true).apply { entrar() }
        fun caso(view: View, nombre: String): View? =
            if (view.tag?.toString() == nombre) view else (view as? ViewGroup)?.children?.firstNotNullOfOrNull { caso(it, nombre) }

        // No reader: the settings offer the models to pair.
        caja.pos.lectores("p1")
        val ajustes = caja.pantalla()
        caja.vista(ajustes, ajustes.getString(UiR.string.card_reader_datecs_V3))
        assertEquals("lectores", caja.salir(ajustes, "p1").getString("tipo"))

        // The refund screen offers the outcomes to try and answers the one picked.
        caja.pos.reembolsar("devolucion-1", 500, "venta-9", "p2")
        val hecho = caja.pantalla()
        caja.esperar { caso(hecho.window.decorView, "Success") }.performClick()
        assertEquals(true, caja.cerrada(hecho, "p2").getBoolean("ok"))
        caja.pos.reembolsar("devolucion-2", 500, "venta-9", "p3")
        val rechazo = caja.pantalla()
        caja.esperar { caso(rechazo.window.decorView, "NotRefundable") }.performClick()
        assertEquals("NotRefundable", caja.cerrada(rechazo, "p3").getString("motivo"))

        // A charge runs without a reader and answers the outcome picked.
        caja.pos.cobrar("venta-1", 1500, "p4")
        val cobro = caja.pantalla()
        caja.esperar { caso(cobro.window.decorView, "Approved") }.performClick()
        assertEquals("cobro true", caja.cerrada(cobro, "p4").let { "${it.getString("tipo")} ${it.getBoolean("ok")}" })
        assertEquals(emptyList<String>(), backend.received.map { it.path }.filter {
            it.startsWith("/payment") || it.startsWith("/refund") || "datecs" in it || "orders" in it
        })
    }
}
