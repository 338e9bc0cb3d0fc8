package com.telnoro.pos

import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.RetrieveResult
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StandInCardPayments

/** The headless lookup of a card payment by its POS reference, for the merchant signed in from the page. */
@RunWith(RobolectricTestRunner::class)
class ConsultaPagoTest {

    @Test
    fun aCardPaymentTheBackendHoldsIsFoundByItsReference() {
        val caja = Caja().apply { entrar("READ:PAYMENT WRITE:PAYMENT READ:USERINFO") }
        // The payment is added after sign-in, so the lookup finds it in the backend and not in
        // anything cached earlier.
        TestTelnoroApp.payments.cardPayments.add(StandInCardPayments.CardPayment("venta-3", "7d3f0c52-5b1e-4c8e-9a61-3f2b9d1c0a11", 2500))
        fun consultar(referencia: String): RetrieveResult {
            // The headless call suspends, so it runs under runBlocking on a pool thread. The test
            // thread stays free to poll with caja.esperar. getNow(null) returns null until the
            // lookup completes.
            val consulta = CompletableFuture.supplyAsync { runBlocking { CardReaderFeature.headless(CardReaderAction.Transaction(referencia)) } }
            return caja.esperar { consulta.getNow(null) } as RetrieveResult
        }

        val hallado = (consultar("venta-3") as RetrieveResult.Completed).payload
        // The amount is written as 2500L because an Int 2500 would not equal the Long the result
        // holds.
        assertEquals(listOf<Any>("7d3f0c52-5b1e-4c8e-9a61-3f2b9d1c0a11", 2500L), listOf(hallado.transactionId, hallado.amount))
        val perdido = consultar("venta-sin-pago") as RetrieveResult.Failed
        // The reason is used as the message, so a failure shows which reason came back.
        assertTrue("${perdido.reason}", perdido.reason is RetrieveCardPaymentFailureReason.NotFound)
    }
}
