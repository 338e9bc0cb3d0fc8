/*
 * Tests which installment command InstallmentManagerImpl sends to a reader, and that a pending
 * choice times out. A FakeReader records every command and holds a fixed state. Registering it
 * with a manager and idling the main looper yields the command for that state. Transactions are in
 * MXN, their configuration allows 1, 3 and 6 installments from a minimum of 1000, and
 * accountTypeSelection decides whether credit or debit is offered.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InstallmentManagerImplTest {

    /**
     * Translations return fixed text, so commands can be built and compared without locale
     * resources.
     */
    private val translations = object : Translations {
        override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any?) = "text"
        override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any?) = key
    }

    /**
     * Commands sent by the manager are only recorded. The state stays at initial because nothing
     * in the test updates it.
     */
    private class FakeReader(initial: ReaderState) : Reader {
        val commands = mutableListOf<ReaderCommand>()
        override val state = MutableState.create<ReaderState>(initial)
        override fun command(command: ReaderCommand) = commands.add(command)
    }

    /**
     * Base for the reader states used here. Only transaction holds a value, and reading info,
     * stats or configuration throws, failing the test if the manager touches them.
     */
    private abstract class InTransaction(override val transaction: TransactionInfo) : TransactionReaderStates {
        override val info get() = throw UnsupportedOperationException()
        override val stats get() = throw UnsupportedOperationException()
        override val configuration get() = throw UnsupportedOperationException()
    }

    /**
     * In this state the manager answers with WaitForInstallment or SetFinalAmount, as the checks
     * below show.
     */
    private class HasGratuityValue(transaction: TransactionInfo) : InTransaction(transaction), GratuityManager.State.HasGratuityValue {
        override val tippingCompletedEvent: TippingCompletedEvent? = null
    }

    /**
     * A reader already waiting for an installment choice among the given options.
     */
    private class Waiting(transaction: TransactionInfo, override val options: List<InstallmentOption>) :
        InTransaction(transaction), InstallmentManager.State.WaitingForInstallment

    private fun transaction(amount: Long, accountTypeSelection: Boolean) = TransactionInfo.createTorlatro(
        UUID.randomUUID(), amount, Currency.getInstance("MXN"), TransactionReference.Builder("ref").build(),
        PaymentConfiguration(
            Currency.getInstance("MXN"), emptyList(), accountTypeSelection,
            PaymentConfiguration.Installments(1000, intArrayOf(1, 3, 6)), emptyList(), emptyList()
        ),
        GratuityInfo.NotRequested,
    )

    /**
     * Registers a fresh manager for the reader, runs the main looper and returns the one command
     * sent. single fails if none or several were sent.
     */
    private fun offered(state: ReaderState): ReaderCommand {
        val reader = FakeReader(state)
        InstallmentManagerImpl(translations, EventsLoop.main).register("tag", ReaderModel.DatecsV3, reader)
        shadowOf(Looper.getMainLooper()).idle()
        return reader.commands.single()
    }

    @Test
    fun offersInstallmentsFromTheConfigurationAndFailsWhenNoneIsChosen() {
        // At or above the minimum, every configured count is offered on credit, plus one debit payment.
        val wait = offered(HasGratuityValue(transaction(2000, accountTypeSelection = true))) as InstallmentManager.Command.WaitForInstallment
        assertEquals(
            listOf(CardType.Credit to 1, CardType.Credit to 3, CardType.Credit to 6, CardType.Debit to 1),
            wait.options.map { it.cardType to it.installments }
        )
        // Below the minimum only credit or debit is left; without that choice the amount is final.
        val choice = offered(HasGratuityValue(transaction(500, accountTypeSelection = true))) as InstallmentManager.Command.WaitForInstallment
        // With 500 below 1000, only the account type is asked for.
        assertEquals(listOf(CardType.Credit, CardType.Debit), choice.options.map { it.cardType })
        // With 500 and no account type choice there is nothing to ask, so the manager sets the
        // final amount at once.
        assertTrue(offered(HasGratuityValue(transaction(500, accountTypeSelection = false))) is InstallmentManager.Command.SetFinalAmount)

        // A reader left waiting for a choice fails the payment after five minutes.
        val reader = FakeReader(Waiting(transaction(2000, accountTypeSelection = false), wait.options))
        InstallmentManagerImpl(translations, EventsLoop.main).register("tag", ReaderModel.DatecsV3, reader)
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES)
        // Four minutes in, no command has been sent, so the timeout does not fire earlier than
        // that.
        assertEquals(emptyList<ReaderCommand>(), reader.commands)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES)
        // The fifth minute brings exactly one command, a Failed whose reason is
        // InstallmentsTimeout.
        val failed = reader.commands.single() as InstallmentManager.Command.Failed
        assertTrue(failed.reason is TransactionFailureReason.InstallmentsTimeout)
    }
}
