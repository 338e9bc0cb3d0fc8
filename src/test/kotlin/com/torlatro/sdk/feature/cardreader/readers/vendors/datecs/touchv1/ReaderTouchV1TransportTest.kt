package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderTouchV1TransportTest {

    private val toReader = PipedOutputStream()
    private val readerIn = PipedInputStream(toReader)
    private val fromReader = PipedOutputStream()

    /** The terminal's pinpad, reached through piped streams. */
    private val pinpad = object : PinpadManagerWrapper {
        override fun openPinpad(timeout: Long, unit: TimeUnit) = PinpadSocketImpl(PipedInputStream(fromReader), toReader)
        override fun setNightMode(mode: Int) = Unit
        override fun availableAccessibilityModes() = emptyList<AccessibilityModeType>()
        override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType) = emptyList<AccessibilityModeConfig>()
        override fun lockUi() = Unit
        override fun unlockUi() = Unit
        override fun setLedLightsVisible(ledLightsVisible: Boolean) = Unit
        override fun say(id: Long, message: CharSequence) = Unit
        override fun silent(id: Long) = Unit
        override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) = Unit
        override fun formatNumber(number: Long) = "$number"
    }

    private val seen = CopyOnWriteArrayList<ReaderTouchV1Transport.State>()

    /** Waits for a state to have passed; Received is left again at once. */
    private fun <T> await(check: (ReaderTouchV1Transport.State) -> T?): T {
        repeat(500) { seen.firstNotNullOfOrNull(check)?.let { return it }; Thread.sleep(10) }
        throw AssertionError("transport went through $seen")
    }

    @Test
    fun `a reply reaches the sent command and an event arrives on its own`() {
        val transport = ReaderTouchV1TransportImpl(manager = pinpad)
        transport.state.addObserver { seen += it }
        transport.command(ReaderTouchV1Transport.Command.Connect)
        await { it as? ReaderTouchV1Transport.State.Ready }

        val request = CommandBuilder(5, 258).build()
        transport.command(ReaderTouchV1Transport.Command.Send(request))
        val sent = ByteArray(request.rawData().size).also { readerIn.read(it) }
        assertEquals(request.rawData().toList(), sent.toList())
        fromReader.write(CommandBuilder(5, 258).data(byteArrayOf(0)).build().rawData())
        val reply = await { it as? ReaderTouchV1Transport.State.Received }
        assertEquals(request, reply.command)
        assertEquals(0, reply.response[0].toInt())

        fromReader.write(CommandBuilder(0, 33171).build().rawData())
        val event = await { (it as? ReaderTouchV1Transport.State.Received)?.takeIf { r -> r.response.command == 33171 } }
        assertNull(event.command)
        transport.command(ReaderTouchV1Transport.Command.Disconnect)
    }
}
