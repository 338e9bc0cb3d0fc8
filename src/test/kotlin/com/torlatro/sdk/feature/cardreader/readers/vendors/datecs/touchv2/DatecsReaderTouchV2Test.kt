/*
 * Checks that DatecsReaderTouchV2 turns the manager's Connect and Disconnect into the matching
 * transport commands. The fake transport's state stays Disconnected, and it only records the
 * commands it receives, in a synchronized list shared with the reader's loop.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatecsReaderTouchV2Test {

    @Test(timeout = 10_000)
    fun `connect asks the transport to connect and disconnect asks it to disconnect`() {
        val sent = java.util.Collections.synchronizedList(mutableListOf<ReaderTouchV2Transport.Command>())
        val transport = object : ReaderTouchV2Transport {
            override val state = MutableState.create<ReaderTouchV2Transport.State>(ReaderTouchV2Transport.State.Disconnected)
            override fun command(command: ReaderTouchV2Transport.Command) { sent += command }
        }
        val reader = DatecsReaderTouchV2("T2", EventsLoop.create("touchv2-test"), transport)

        // Connect must be accepted at once; the transport command follows later on the reader's
        // loop.
        assertTrue(reader.command(ManagerReaderCommand.Connect))
        // The transport reports it is down, so the attached reader asks it to connect; the state
        // shows Connecting before the reader's loop has sent the command.
        while (reader.state.value !is DatecsReader.State.Connecting || sent.isEmpty()) Thread.sleep(10)
        assertEquals(listOf(ReaderTouchV2Transport.Command.Connect), sent)

        // Unlike Connect, Disconnect is checked without waiting. The state is already
        // Disconnecting, and the transport command is already recorded, when the call returns.
        reader.command(ManagerReaderCommand.Disconnect)
        assertTrue(reader.state.value is ReaderState.Disconnecting)
        assertEquals(ReaderTouchV2Transport.Command.Disconnect, sent.last())
    }
}
