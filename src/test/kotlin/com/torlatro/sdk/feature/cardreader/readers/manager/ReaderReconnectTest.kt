/*
 * Checks how CardReaderStateObserver acts on a reader's state. A disconnected reader gets one
 * Connect, one second after its latest disconnect, while an Invalid or destroyed reader gets a
 * single Disconnect and is never reconnected. Each observer runs over a fake Reader that records
 * its commands, real Storage and Translations, a no-op analytics reporter and a
 * TransactionsManager with no transactions, all on the main EventsLoop. The main looper is
 * advanced by exact durations, so every delay is measured to the millisecond.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter
import com.torlatro.stubs.AndroidKeyStoreStandIn
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderReconnectTest {
    private val info = CardReaderInfo(ReaderModel.DatecsV3, "reader", ReaderColor.White, "SN1", ReaderCapabilities(true, true, true, false, false),
        ReaderSoftwareInfo(16779265L, "1.2", "3.4"))
    /**
     * Commands sent to the reader in order; connects() and the Disconnect checks read this list.
     */
    private val commands = mutableListOf<ReaderCommand>()
    private val reader = object : Reader {
        override fun command(command: ReaderCommand) = commands.add(command)
        override val state = MutableState.create<ReaderState>(object : ReaderState.Initial {})
    }
    /**
     * No transactions and an Empty state; the members that throw must never be read during these
     * tests.
     */
    private val transactions = object : TransactionsManager() {
        override val state = MutableState.create<TransactionsManager.State>(TransactionsManager.State.Empty)
        override val stateManagers = emptyList<ReaderStateManager>()
        override val offlinePaymentManager get() = throw UnsupportedOperationException()
        override val paymentConfigurationManager get() = throw UnsupportedOperationException()
        override val paymentSettings get() = throw UnsupportedOperationException()
        override val activeTransactions = MutableStateFlow(emptyList<Transaction>())
        override fun action(action: TransactionsManager.Action) {}
    }
    private val looper = shadowOf(Looper.getMainLooper()).also { AndroidKeyStoreStandIn.install() }

    /**
     * Idles once after creation so the observer's initial tasks run before the test starts
     * advancing time.
     */
    private fun observer() = CardReaderStateObserver.create("tag", info, reader, Storage.create(RuntimeEnvironment.getApplication(), "device").readers,
        Translations.create(RuntimeEnvironment.getApplication(), MutableState.create<UserConfig?>(null)),
        object : ReaderUpdateAnalyticsReporter { override fun report(old: CardReaderState, state: CardReaderState) {} },
        EventsLoop.main, transactions).also { looper.idle() }

    private fun disconnected() = object : ReaderState.Disconnected { override val reason = ReaderDisconnectionReason.Restarting }
    private fun connects() = commands.count { it == ManagerReaderCommand.Connect }

    @Test
    fun aDisconnectedReaderIsReconnectedOneSecondAfterItsLastDisconnect() {
        // Starting from Initial, the first Connect comes exactly 1,000 ms after creation: none at
        // 999 ms, one at 1,000 ms.
        observer()
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(0, connects())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, connects())

        // Disconnects in a row leave one attempt, one second after the latest.
        reader.state.update { disconnected() }
        // Worked timing: a disconnect at t, then another at t + 600. By t + 1,200 there is still
        // only one connect, and the second appears at t + 1,600, one second after the later
        // disconnect. The earlier pending attempt is dropped, not run.
        looper.idleFor(Duration.ofMillis(600))
        reader.state.update { object : ReaderState.Connecting {} }
        reader.state.update { disconnected() }
        looper.idleFor(Duration.ofMillis(600))
        assertEquals(1, connects())
        looper.idleFor(Duration.ofMillis(400))
        assertEquals(2, connects())

        // A reader that left Disconnected during the delay is not asked to connect.
        reader.state.update { object : ReaderState.Connecting {} }
        // The reader goes to Sleeping before the one-second delay ends, so five seconds pass with
        // no new Connect.
        reader.state.update { disconnected() }
        reader.state.update { object : ReaderState.Sleeping {} }
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(2, connects())
    }

    @Test
    fun anInvalidOrDestroyedReaderIsDisconnectedForGood() {
        val invalid = observer()
        // Invalid arrives before the first one-second Connect, so that Connect is never sent; the
        // later Disconnected state does not schedule one either.
        reader.state.update { object : ReaderState.Invalid {} }
        looper.idleFor(Duration.ofSeconds(5))
        reader.state.update { disconnected() }
        looper.idleFor(Duration.ofSeconds(5))
        // Over ten seconds the only command is the single Disconnect.
        assertEquals(listOf<ReaderCommand>(ManagerReaderCommand.Disconnect), commands)
        // The observer's own state ends as Disconnected with disabled set.
        assertEquals(true, (invalid.state.value as CardReaderState.Disconnected).disabled)

        // Same reader, reset to Initial, with a second observer.
        commands.clear()
        reader.state.update { object : ReaderState.Initial {} }
        val destroyed = observer()
        // Destroy also yields exactly one Disconnect and no Connect, even though the one-second
        // timer would otherwise have fired.
        destroyed.action(CardReaderStateObserver.Action.Destroy)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(listOf<ReaderCommand>(ManagerReaderCommand.Disconnect), commands)
    }
}
