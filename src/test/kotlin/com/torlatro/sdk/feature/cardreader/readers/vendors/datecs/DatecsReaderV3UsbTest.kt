/*
 * Connects a model-3 reader over USB to a simulated reader whose channel key is already stored,
 * and checks that after GetInfo it reports NotConfigured with the simulated serial. The reader and
 * an authorizer that reads the stored keys are built directly, without the managers. The reader
 * works on Dispatchers.IO and the authorizer on the readers events loop, so the test polls the
 * reader's state in real time instead of idling a looper. Connect must come first, and GetInfo
 * only once the state is Unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
class DatecsReaderV3UsbTest {
    @Test
    fun `a reader with a known key connects over USB and asks to be configured`() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        // Its key is the 32 bytes 0 to 31, which the test then stores under the pairing tag.
        val simulated = SimulatedReader(key = ByteArray(32) { it.toByte() })
        simulated.plugIn(usbAttached = true)
        val storage = Storage.create(context, "device")
        // Paired under a Bluetooth address the reader is not reachable at, so only USB can connect.
        val tag = "00:00:00:00:00:01"
        storage.encryptionKeys.add(tag, simulated.key!!)
        // As Reader.create and ReadersManager.create build and wire a model-3 reader.
        val reader = DatecsReaderV3(Dispatchers.IO, simulated.serial.takeLast(4), tag, ReaderColor.White, MutableState.create<UserConfig?>(null), ReaderTransportRepository.create(context))
        // Registering the authorizer before Connect lets it check the stored key during
        // connection.
        DatecsReaderAuthorizer(storage.encryptionKeys, EventsLoop.readers).register(tag, ReaderModel.DatecsV3, reader)
        reader.command(ManagerReaderCommand.Connect)
        // Polls every 50 ms and gives up after 15 seconds without failing; the assertions after it
        // show the state reached.
        fun await(done: (Any) -> Boolean) {
            val deadline = System.currentTimeMillis() + 15_000
            while (!done(reader.state.value) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        }
        // Key verified, traffic encrypted: the reader waits for the manager's GetInfo (CardReaderStateObserver).
        await { it is DatecsReader.State.Unknown }
        // Sent only after Unknown is reached.
        reader.command(ManagerReaderCommand.GetInfo)
        await { it is DatecsReader.State.NotConfigured }
        val state = reader.state.value
        // The message carries the actual state if the wait timed out.
        assertTrue("$state", state is DatecsReader.State.NotConfigured)
        assertEquals(simulated.serial, (state as DatecsReader.State.NotConfigured).info.serial)
    }
}
