/*
 * Runs RefundImpl against StandInBackend over an OkHttp client. Each refund gets Start, then
 * Confirm or Cancel, and the test waits for Completed or Failed. It checks the completed payload,
 * the JSON body sent to /refund, how backend results become failure reasons, and which refunds
 * never reach the backend.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.network.NetworkModuleImpl
import com.torlatro.sdk.core.os.LocationInfoImpl
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import java.util.Currency
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StandInBackend
import stubs.backend.StandInCardPayments

@RunWith(RobolectricTestRunner::class)
class RefundTest {

    @Test
    fun refundIsSentToTheBackendAndItsAnswerEndsTheRefund() = StandInBackend().use { backend ->
        val token = backend.issueToken(backend.addAccount(StandInBackend.Account("merchant")).id)
        // A 1500 card payment, card-1 under reference order-7, is known to the backend for every
        // refund below.
        StandInCardPayments(backend).add(StandInCardPayments.CardPayment("order-7", "card-1", 1500))
        val client = OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }.build()
        // Every service resolves to the backend's url, and reportUnhealthyUrl does nothing.
        val network = NetworkModuleImpl(client, null, object : ServiceProvider {
            override suspend fun accessToken() = token
            override suspend fun url(service: Service) = backend.url
            override suspend fun reportUnhealthyUrl(url: String) {}
        })
        val context = RuntimeEnvironment.getApplication()
        val loop = EventsLoop.create("refund-test")
        val translations = Translations.create(context, MutableState.create<UserConfig?>(null))
        // Each call builds a fresh RefundImpl for the same 1500 payment; refundable sets the
        // payload's last argument, and then is the action sent after Start.
        fun refund(amount: Long, refundable: Boolean = true, then: Refund.Action = Refund.Action.Confirm): Refund.State {
            val payment = CardPaymentPayload("order-7", "card-1", 1500, Currency.getInstance("USD"), null, "VISA", "0119", refundable)
            val info = RefundInfo.Builder(payment).reference(TransactionReference.Builder("order-7").build()).amount(amount).build()
            val refund = RefundImpl(network, translations, info, AppInfo.create(context, "device"), Platform.info, LocationInfoImpl(context, Platform, loop), loop)
            val end = CompletableFuture<Refund.State>()
            // The observer runs on loop and completes the future on the first Completed or Failed
            // state. end.get waits up to 10 seconds, so a refund that never ends fails with a
            // timeout.
            refund.state.addObserver({ if (it is Refund.State.Completed || it is Refund.State.Failed) end.complete(it) }, loop)
            // Start comes first; the Cancel case relies on the refund then waiting for
            // confirmation.
            refund.action(Refund.Action.Start)
            refund.action(then)
            return end.get(10, TimeUnit.SECONDS)
        }

        // Refunding 500 of the 1500 completes, and the payload keeps both amounts.
        val done = refund(500) as Refund.State.Completed
        assertEquals(listOf(1500L, 500L, "card-1", "VISA"), with(done.payload) { listOf(originalAmount, refundAmount, cardPaymentUuid, cardType) })
        // single fails if more than one /refund request has arrived, so this check has to come
        // before the later refunds.
        val sent = JSONObject(backend.received.single { it.path == "/refund" }.body)
        assertEquals(listOf(500L, "card-1", "order-7"), listOf(sent.getLong("REFUND_AMOUNT"), sent.getString("CARD_PAYMENT_UUID"), sent.getJSONObject("REFERENCES").getString("apiReference")))
        // The backend's result codes become reasons; a payment that is not refundable is never sent.
        assertEquals("AmountTooHigh", (refund(1100) as Refund.State.Failed).reason.toString())
        assertEquals("NotRefundable", (refund(100, refundable = false) as Refund.State.Failed).reason.toString())
        // Cancel while the refund waits for confirmation ends it as Failed, and nothing is sent.
        assertEquals("Failed", (refund(100, then = Refund.Action.Cancel) as Refund.State.Failed).reason.toString())
        // Only the 500 and 1100 refunds reached /refund; the not-refundable and cancelled ones did
        // not.
        assertEquals(2, backend.received.count { it.path == "/refund" })
    }
}
