package com.telnoro.pos

import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.ui.SdkViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader

/** `cobrar` of an amount below the merchant's minimum: the payment screen fails it before any reader is used. */
@RunWith(RobolectricTestRunner::class)
class CobroMinimoTest {

    @Test
    fun aChargeBelowTheMinimumComesBackWithItsReason() {
        val lector = emparejar(SimulatedReader(key = ByteArray(32) { it.toByte() }))
        val caja = Caja().apply { entrar("READ:PAYMENT WRITE:PAYMENT READ:USERINFO", tarjeta = StandInBackend.CardSettings(minAmount = 500)) }

        caja.pos.cobrar("venta-3", 300, "p3")
        val pantalla = caja.pantalla()
        // The user goes back once the payment has failed; going back earlier cancels it.
        caja.esperar { ViewModelProvider(pantalla).get(SdkViewModel::class.java).result }
        val fallo = caja.salir(pantalla, "p3")
        assertEquals(fallo.toString(), "false BelowMinimum", "${fallo.getBoolean("ok")} ${fallo.optString("motivo")}")
        assertEquals(0, lector.payments.size)
    }
}
