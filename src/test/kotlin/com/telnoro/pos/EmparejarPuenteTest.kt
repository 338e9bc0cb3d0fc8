package com.telnoro.pos

import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.ui.R as UiR
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

/** `emparejar` from the page: direct pair from an app link. */
@RunWith(RobolectricTestRunner::class)
class EmparejarPuenteTest {

    @Test
    fun pairsTheReaderAnAppLinkNamesAndRefusesALinkNamingNone(): Unit = with(TestTelnoroApp) {
        val lector = SimulatedReader().apply { plugIn() }
        val caja = Caja().apply { entrar() }
        val enlace = "https://${caja.app.getString(UiR.string.app_link_direct_pair_http_host)}${caja.app.getString(UiR.string.app_link_direct_pair_http_path)}"

        caja.pos.emparejar("$enlace?device=${lector.serial}&model=v3&bt-address=${lector.address}", "p1")
        val screen = caja.pantalla()
        // The reader the link names is found and bonded; the user confirms the code on the reader.
        lector.pressOnReader(caja.esperar { lector.displayedCode })
        caja.vista(screen, screen.getString(UiR.string.pairing_bonding_success_title))
        assertEquals(listOf(lector.serial), Storage.storage!!.readers.query().map { it.second.serial })
        assertEquals("emparejar", caja.salir(screen, "p1").getString("tipo"))

        // A link without the reader's code is not run: the page gets the SDK's reason.
        caja.pos.emparejar("$enlace?model=v3", "p2")
        assertEquals("ActionInvalid", caja.cerrada(caja.pantalla(), "p2").getString("motivo"))
    }
}
