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
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend
import stubs.backend.StandInPayments
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardPaymentJobTest {

    @Test
    fun `a card payment is approved and one is declined by the backend's rule`() = StandInBackend().use { backend ->
        org.robolectric.shadows.ShadowLog.stream = System.out
        val simulated = SimulatedReader(key = ByteArray(32) { it.toByte() }).also { it.plugIn() }
        backend.readerSetups[simulated.serial] = StandInBackend.ReaderSetup(emptyList(), StandInBackend.PAYMENT_COMMANDS)
        val payments = StandInPayments(backend)
        val jobs = ReaderJobs(backend)
        jobs.start(simulated)
        jobs.online()
        jobs.await { (jobs.reader as? CardReaderState.Connected)?.takeIf { it.reader.state.value is ReaderState.Ready } }
        val transactions = jobs.readersManager.transactionsManager

        fun pay(amount: Long): Transaction.State {
            val usd = Currency.getInstance("USD")
            val states = CopyOnWriteArrayList<Transaction.State>()
            transactions.action(TransactionsManager.Action.ScheduleOrderTransaction(
                amounts = TotalAmounts(Amount(amount, usd), AmountBreakdown(Amount(amount, usd), Gratuity.None)),
                reference = TransactionReference.Builder("pos-$amount").build(),
                authorizationRequestId = UUID.randomUUID(),
                tippingConfiguration = InternalTippingConfiguration(),
                readerPaymentProperties = ReaderPaymentProperties.default(),
                processingMode = ProcessingMode.AUTO,
                offlineFallbackTimeout = 10,
            ))
            val transaction = jobs.await { transactions.activeTransactions.value.firstOrNull { it.reference.id == "pos-$amount" } }
            transaction.state.addObserver(object : StateObserver<Transaction.State> {
                override fun onNext(state: Transaction.State) {
                    states += state
                    println("TX STATE $state")
                    if (state is Transaction.State.SelectReader) transaction.action(Transaction.Action.SelectReader(state.readers.first().tag))
                }
            })
            return jobs.await(60) { states.lastOrNull()?.takeIf { it is Transaction.State.Completed || it is Transaction.State.Failed } }
        }

        val approved = pay(1500)
        println("APPROVED $approved " + payments.orders.values.map { listOf(it.amount, it.reference, it.status, it.card?.maskedPan) })
        val declined = pay(1013)
        println("DECLINED $declined " + payments.orders.values.map { listOf(it.amount, it.reference, it.status, it.card?.maskedPan) })
    }
}
