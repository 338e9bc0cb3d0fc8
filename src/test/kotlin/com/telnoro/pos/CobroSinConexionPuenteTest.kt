package com.telnoro.pos

import android.app.admin.DevicePolicyManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetOfflinePaymentLimitsResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetOfflinePaymentsResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetTotalStoredAmountResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ObserveOfflineEventResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.api.VerifyOfflinePaymentReadinessResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.VerifyOfflinePaymentSupportResult
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.Offline
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader

/**
 * `cobrarSinConexion` from the page while the backend's payment service is down: the reader approves
 * the payment offline, the SDK stores it (the headless offline queries answer from that store) and
 * forwards it once the backend is back, which then holds it.
 */
@RunWith(RobolectricTestRunner::class)
class CobroSinConexionPuenteTest {

    @Test
    fun anOfflinePaymentIsStoredAnsweredForAndForwardedWhenTheBackendIsBack() {
        val lector = emparejar(SimulatedReader(key = ByteArray(32) { it.toByte() }))
        val caja = Caja().apply { entrar("READ:PAYMENT WRITE:PAYMENT READ:USERINFO", tarjeta = StandInBackend.CardSettings(offline = true)) }
        val pagos = TestTelnoroApp.payments
        pagos.down = true
        // The device keeps its storage encrypted, as the SDK requires before it stores payments offline.
        shadowOf(caja.app.getSystemService(DevicePolicyManager::class.java)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)

        caja.pos.cobrarSinConexion("venta-2", 1500, "p1")
        val cobro = caja.cerrada(caja.pantalla(), "p1")
        assertEquals("cobro true", "${cobro.getString("tipo")} ${cobro.getBoolean("ok")}")
        assertEquals("Y1", lector.payments.last().answer)

        // Stored, not yet forwarded: the headless offline queries answer from the store.
        assertTrue(CardReaderFeature.headlessApi(Offline.VerifyOfflinePaymentSupport) is VerifyOfflinePaymentSupportResult.Completed)
        assertTrue(CardReaderFeature.headlessApi(Offline.VerifyOfflinePaymentReadiness(1000)) is VerifyOfflinePaymentReadinessResult.Completed)
        assertEquals(OfflinePaymentLimits(10_000, 500_000), (CardReaderFeature.headlessApi(Offline.GetOfflinePaymentLimits) as GetOfflinePaymentLimitsResult.Completed).payload)
        assertEquals(1500L, (CardReaderFeature.headlessApi(Offline.GetTotalStoredAmount) as GetTotalStoredAmountResult.Completed).payload.totalAmount)
        val guardado = (CardReaderFeature.headlessApi(Offline.GetOfflinePayments) as GetOfflinePaymentsResult.Completed).payload.single()
        assertEquals(1500L, guardado.amount)
        val eventos = (CardReaderFeature.headlessApi(Offline.ObserveOfflineEvents) as ObserveOfflineEventResult.Completed).payload
        assertEquals(guardado, (eventos.replayCache.single() as OfflinePaymentEvent.MerchantApproved).payload)

        // The SDK tries to forward it while the backend is down: refused, it stays stored.
        caja.esperar { caja.backend.received.firstOrNull { it.path == "/datecs/deferred" } }
        assertTrue(pagos.cardPayments.payments.isEmpty())
        assertEquals(listOf(guardado), (CardReaderFeature.headlessApi(Offline.GetOfflinePayments) as GetOfflinePaymentsResult.Completed).payload)

        // The backend is back: the payment is forwarded, approved there and taken off the store.
        pagos.down = false
        val reenviado = caja.esperar(60) { pagos.cardPayments.payments.values.firstOrNull { it.reference == "venta-2" } }
        assertEquals(1500L, reenviado.amount)
        caja.esperar { eventos.replayCache.lastOrNull() as? OfflinePaymentEvent.ProcessedOnline }
        assertEquals(0L, (CardReaderFeature.headlessApi(Offline.GetTotalStoredAmount) as GetTotalStoredAmountResult.Completed).payload.totalAmount)
    }
}
