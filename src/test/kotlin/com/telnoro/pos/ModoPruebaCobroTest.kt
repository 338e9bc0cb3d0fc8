package com.telnoro.pos

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dev mode: a charge from the page runs without reader or backend and answers the outcome picked. */
@RunWith(RobolectricTestRunner::class)
class ModoPruebaCobroTest {

    @Test
    fun chargeRunsWithoutReaderOrBackend() {
        val caja = Caja(devMode = true)
        fun caso(view: View, nombre: String): View? =
            if (view.tag?.toString() == nombre) view else (view as? ViewGroup)?.children?.firstNotNullOfOrNull { caso(it, nombre) }

        caja.pos.cobrar("venta-1", 1500, "p1")
        val pantalla = caja.pantalla()
        caja.esperar { caso(pantalla.window.decorView, "Approved") }.performClick()
        assertEquals("cobro true", caja.cerrada(pantalla, "p1").let { "${it.getString("tipo")} ${it.getBoolean("ok")}" })
        assertEquals(emptyList<String>(), caja.backend.received.map { it.path }.filter { "datecs" in it || "orders" in it })
    }
}
