package com.torlatro.sdk.feature.cardreader.payment

import android.app.Application
import com.torlatro.sdk.Amount
import com.torlatro.sdk.AmountBreakdown
import com.torlatro.sdk.Gratuity
import com.torlatro.sdk.TotalAmounts
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderJobs
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import java.util.Currency
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend
import stubs.backend.StandInPayments
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

/**
 * Card payments as the SDK starts them (TransactionsManager, as the headless payment session
 * schedules an order) for a merchant signed in with a connection token, on a paired model-3 reader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardPaymentJobTest {

    @Test
    fun `a card payment is approved and one is declined by the backend's rule`() = StandInBackend().use { backend ->
        val simulated = SimulatedReader(key = ByteArray(32) { it.toByte() }).also { it.plugIn() }
        // The backend's reader setup is stored under this simulated reader's serial.
        backend.readerSetups[simulated.serial] = StandInBackend.ReaderSetup(emptyList(), StandInBackend.PAYMENT_COMMANDS)
        val payments = StandInPayments(backend)
        val jobs = ReaderJobs(backend)
        jobs.start(simulated)
        jobs.online()
        // Payments begin only after the reader is connected and its own state has reached Ready.
        jobs.await { (jobs.reader as? CardReaderState.Connected)?.takeIf { it.reader.state.value is ReaderState.Ready } }
        val transactions = jobs.readersManager.transactionsManager

        fun pay(amount: Long, posReference: UUID): Transaction.State {
            val usd = Currency.getInstance("USD")
            // posReference serves as both the transaction reference id and the authorization
            // request id. The test uses it to find both the transaction and the backend's order.
            transactions.action(TransactionsManager.Action.ScheduleOrderTransaction(
                amounts = TotalAmounts(Amount(amount, usd), AmountBreakdown(Amount(amount, usd), Gratuity.None)),
                reference = TransactionReference.Builder(posReference.toString()).build(),
                authorizationRequestId = posReference,
                tippingConfiguration = InternalTippingConfiguration(),
                readerPaymentProperties = ReaderPaymentProperties.default(),
                processingMode = ProcessingMode.AUTO,
                offlineFallbackTimeout = 10,
            ))
            // The transaction is looked up by its reference id until the manager lists it as
            // active.
            val transaction = jobs.await { transactions.activeTransactions.value.firstOrNull { it.reference.id == posReference.toString() } }
            // The caller takes the reader it is offered, as the headless payment session does.
            transaction.state.addObserver(object : StateObserver<Transaction.State> {
                // Each time the state becomes SelectReader, the tag of the first reader offered is
                // selected.
                override fun onNext(state: Transaction.State) {
                    if (state is Transaction.State.SelectReader) transaction.action(Transaction.Action.SelectReader(state.readers.first().tag))
                }
            })
            // 60 is passed as jobs.await's limit for the whole payment flow. The result is
            // whichever of Completed or Failed comes first.
            return jobs.await(60) { transaction.state.value.takeIf { it is Transaction.State.Completed || it is Transaction.State.Failed } }
        }

        // A chip card with its PIN typed on the reader: approved, and the backend keeps the order.
        val approved = UUID.randomUUID()
        assertTrue(pay(1500, approved) is Transaction.State.Completed)
        val order = payments.orders.getValue(approved.toString())
        // The order keeps the amount, the reference, status APPROVED, EMV entry and the card's
        // masked PAN.
        assertEquals(listOf(1500L, approved.toString(), "APPROVED", "EMV", "************1111"),
            listOf(order.amount, order.reference, order.status, order.card?.entryMode, order.card?.maskedPan))
        assertEquals(1500L, payments.cardPayments.payments.values.single { it.reference == approved.toString() }.amount)
        // The simulated reader logs the charge too, so the amount is checked on both the reader
        // and the backend.
        assertEquals(1500L, simulated.payments.last().amount)

        // A tapped card that asks for an online PIN, for an amount ending in 13: declined.
        simulated.card = SimulatedReader.Card(entryMode = 1, cvm = 2)
        val declined = UUID.randomUUID()
        val failed = pay(1013, declined) as Transaction.State.Failed
        assertTrue("${failed.reason}", failed.reason is TransactionFailureReason.BackendError)
        assertEquals(listOf(1013L, "DECLINED", "ONLINE_PIN"), payments.orders.getValue(declined.toString()).let { listOf(it.amount, it.status, it.card?.cvm) })
        // The decline is stored as an order with DECLINED status, but the card payment count stays
        // at the approved one.
        assertEquals(1, payments.cardPayments.payments.size)
    }
}
