/*
 * Tests ReaderTouchV1TransportImpl against a pinpad faked with two pipes. Bytes the transport
 * writes arrive at readerIn, and bytes the test writes into fromReader reach the transport as the
 * reader's replies and events. Every state the transport passes through is kept in seen, and await
 * searches that history rather than the current value. The ordering tests use stop to block the
 * transport's loop and wait until a set number of messages are queued behind it. They then release
 * it, so each command, event or timeout is handled at a known point between the others.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.os.Looper
import android.os.MessageQueue
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ReaderTouchV1TransportTest {

    /**
     * Transport output: the transport writes into toReader, and the test reads it back through
     * readerIn.
     */
    private val toReader = PipedOutputStream()
    private val readerIn = PipedInputStream(toReader)
    /**
     * Reader input: the test writes frames here, and the pinpad socket reads them through a pipe
     * connected in openPinpad.
     */
    private val fromReader = PipedOutputStream()

    /** The terminal's pinpad, reached through piped streams. */
    private val pinpad = object : PinpadManagerWrapper {
        // Each call connects a new PipedInputStream to fromReader and pairs it with toReader as
        // the socket's output.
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

    /**
     * Every state the transport emits, in order, kept for the whole test. The observer appends to
     * it while the test thread reads it.
     */
    private val seen = CopyOnWriteArrayList<ReaderTouchV1Transport.State>()

    /** Waits for a state to have passed; Received is left again at once. */
    private fun <T> await(check: (ReaderTouchV1Transport.State) -> T?): T {
        // Tries up to 500 times, 10 ms apart, so for about 5 seconds, and returns the first
        // recorded state that check accepts. On failure the error lists every state seen.
        repeat(500) { seen.firstNotNullOfOrNull(check)?.let { return it }; Thread.sleep(10) }
        throw AssertionError("transport went through $seen")
    }

    /**
     * A loop of the test's own, which stop can block and which connected hands to the transport.
     */
    private val loop = EventsLoop.create("touchv1-test")

    /**
     * Stops the loop after what is queued so far until [go] opens. The returned wait blocks until
     * the loop has stopped there and n actions are queued behind the stop.
     */
    private fun stop(go: CountDownLatch): (n: Int) -> Unit {
        // Passes the blocked loop's MessageQueue to the test thread; a capacity of 1 holds the
        // single put.
        val at = ArrayBlockingQueue<MessageQueue>(1)
        // Runs on the loop: it publishes the loop's queue and then parks the loop until go is
        // counted down, so everything posted afterwards waits behind it.
        loop.post { at.put(Looper.myQueue()); go.await() }
        // Lazy, so take(), which blocks until the posted task has run, is reached only when the
        // returned wait is first called.
        val queue by lazy { Shadow.extract<ShadowPausedMessageQueue>(at.take()) }
        // Polls the paused queue's size every 10 ms until at least n messages wait behind the
        // block.
        return { n -> while (queue.internalGetSize() < n) Thread.sleep(10) }
    }

    /**
     * Builds the transport on the test loop, records its states from the start, and returns only
     * after Ready has been seen.
     */
    private fun connected() = ReaderTouchV1TransportImpl(loop, pinpad).also {
        it.state.addObserver { state -> seen += state }
        it.command(ReaderTouchV1Transport.Command.Connect)
        await<ReaderTouchV1Transport.State> { state -> state as? ReaderTouchV1Transport.State.Ready }
    }

    @Test
    fun `a reply reaches the sent command and an event arrives on its own`() {
        // Uses the transport's default loop instead of loop; this test never blocks it.
        val transport = ReaderTouchV1TransportImpl(manager = pinpad)
        transport.state.addObserver { seen += it }
        transport.command(ReaderTouchV1Transport.Command.Connect)
        await { it as? ReaderTouchV1Transport.State.Ready }

        val request = CommandBuilder(5, 258).build()
        transport.command(ReaderTouchV1Transport.Command.Send(request))
        // Reads exactly the request's length, which blocks until the transport has written it.
        val sent = ByteArray(request.rawData().size).also { readerIn.read(it) }
        assertEquals(request.rawData().toList(), sent.toList())
        // A reply with the same sequence 5 and code 258 and one data byte 0, which the transport
        // matches to the pending request.
        fromReader.write(CommandBuilder(5, 258).data(byteArrayOf(0)).build().rawData())
        val reply = await { it as? ReaderTouchV1Transport.State.Received }
        assertEquals(request, reply.command)
        assertEquals(0, reply.response[0].toInt())

        fromReader.write(CommandBuilder(0, 33171).build().rawData())
        // A frame with sequence 0 and code 33171 is expected to answer no pending command, so its
        // Received carries a null command.
        val event = await { (it as? ReaderTouchV1Transport.State.Received)?.takeIf { r -> r.response.command == 33171 } }
        assertNull(event.command)
        transport.command(ReaderTouchV1Transport.Command.Disconnect)
    }

    @Test(timeout = 10_000)
    fun `a command sent while an unsolicited event is handled is still written and answered`() {
        val transport = connected()
        val request = CommandBuilder(5, 258).build()
        val go = CountDownLatch(1)
        val queued = stop(go)
        // The event is written while the loop is blocked, so handling it queues behind the block;
        // queued(1) waits for that message.
        fromReader.write(CommandBuilder(0, 33171).build().rawData())
        fromReader.flush()
        queued(1)
        // The command is reduced after the event and before the event's Ready.
        transport.command(ReaderTouchV1Transport.Command.Send(request))
        // Releasing the loop lets the event and then the command run in that order.
        go.countDown()
        val sent = ByteArray(request.rawData().size).also { readerIn.read(it) }
        assertEquals(request.rawData().toList(), sent.toList())
        fromReader.write(CommandBuilder(5, 258).data(byteArrayOf(0)).build().rawData())
        // An identity check: the reply must be matched to this exact request object.
        await { (it as? ReaderTouchV1Transport.State.Received)?.takeIf { r -> r.command === request } }
        transport.command(ReaderTouchV1Transport.Command.Disconnect)
    }

    @Test
    fun `an event that arrives as a command times out is still handled`() {
        val transport = connected()
        val request = CommandBuilder(5, 258).build()
        transport.command(ReaderTouchV1Transport.Command.Send(request))
        // Consumes the request bytes. No reply is ever written, so the command can only end in a
        // timeout.
        readerIn.read(ByteArray(request.rawData().size))
        val go = CountDownLatch(1)
        val goOn = CountDownLatch(1)
        // Blocks the loop and waits until it is parked, with no messages required behind it.
        stop(go)(0)
        // Moves the clock 3 seconds while the loop is blocked; the test expects the command's
        // timeout to be due by then.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // A second block is posted now, after the first block and behind whatever the clock
        // advance made due.
        val queued = stop(goOn)
        go.countDown()
        // The timer has queued the Timeout; the event is reduced after it and before its Ready.
        queued(1)
        fromReader.write(CommandBuilder(0, 33171).build().rawData())
        fromReader.flush()
        // Two messages now wait behind the second block: the Timeout, then the event.
        queued(2)
        goOn.countDown()
        // The Timeout must be reported, and the event must still be delivered after it rather than
        // dropped.
        await { it as? ReaderTouchV1Transport.State.Timeout }
        val event = await { (it as? ReaderTouchV1Transport.State.Received)?.takeIf { r -> r.response.command == 33171 } }
        assertNull(event.command)
        transport.command(ReaderTouchV1Transport.Command.Disconnect)
    }
}
