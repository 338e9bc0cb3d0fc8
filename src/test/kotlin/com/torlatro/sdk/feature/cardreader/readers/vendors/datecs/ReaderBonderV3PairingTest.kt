package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderScanner
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.stubs.AndroidKeyStoreStandIn
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
class ReaderBonderV3PairingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val simulated = SimulatedReader()
    /**
     * Actions the bonder sends to the manager, in order. It is a copy-on-write list because it can
     * be appended to while the test thread polls it.
     */
    private val saved = CopyOnWriteArrayList<ReadersManager.Action>()
    /**
     * A call to the method named action is recorded and returns nothing. Any other ReadersManager
     * method throws with its name, so a bonder that uses any other part of the manager fails the
     * test.
     */
    private val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReadersManager::class.java)) { _, method, args ->
        if (method.name == "action") saved += args[0] as ReadersManager.Action else error(method.name)
    } as ReadersManager

    /**
     * Polls value every 50 ms until done accepts it or 15 seconds pass, then returns a fresh value
     * either way. A timeout therefore shows up as a failing assertion that prints the state
     * actually reached, not as an exception here.
     */
    private fun <T> await(value: () -> T, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done(value()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return value()
    }

    /** Scans for a model-3 reader and starts the bonder on it, both built as PairingManagerImpl / ReaderBonder.create build them. */
    private fun scanAndBond(storage: Storage): ReaderBonder {
        simulated.plugIn()
        val scanner = ReaderScanner.create(ReaderModel.DatecsV3, Bluetooth.create(context), createBluetoothLe(context), null)
        scanner.action(ReaderScanner.Action.Start)
        // Only a Scanning state with at least one device ends the wait; a Scanning state with an
        // empty list keeps polling.
        val scanning = await({ scanner.state.value }) { (it as? ReaderScanner.State.Scanning)?.devices?.isNotEmpty() == true }
        // single() fails the test if the scan found anything besides the one simulated reader.
        val device = (scanning as ReaderScanner.State.Scanning).devices.single()
        assertEquals(simulated.address, device.address)
        scanner.action(ReaderScanner.Action.Select(device.address))
        val transports = ReaderTransportRepository.create(context)
        // The bonder writes into storage.encryptionKeys, which is how the tests later see the
        // bonded key. The reader factory gives the reader a null user config and the same
        // transport repository that the bonder uses.
        val bonder = ReaderBonderV3(manager, storage.encryptionKeys, EventsLoop.readers, device.address, {
            DatecsReaderV3(Dispatchers.IO, device.name, device.address, device.color, MutableState.create<UserConfig?>(null), transports)
        }, transports, UsbFeatureManager.create())
        bonder.action(ReaderBonder.Action.Start)
        return bonder
    }

    @Test
    fun `a model-3 reader is scanned, bonded, its code confirmed and saved as paired`() {
        AndroidKeyStoreStandIn.install()
        val storage = Storage.create(context, "device")
        val bonder = scanAndBond(storage)
        // Also waiting for Failed ends the poll early when bonding breaks, and the assertion then
        // prints that state.
        val shown = await({ bonder.state.value }) { it is ReaderBonder.State.ConfirmCode || it is ReaderBonder.State.Failed }
        assertTrue("$shown", shown is ReaderBonder.State.ConfirmCode)
        val code = (shown as ReaderBonder.State.ConfirmCode).code
        assertEquals(simulated.displayedCode, code)
        // The shown code must fit in six decimal digits, 0 through 999999.
        assertTrue(code in 0..999_999)
        bonder.action(ReaderBonder.Action.ConfirmCode)
        await({ bonder.state.value }) { it is ReaderBonder.State.ConfirmCodeOnReader }
        // The user presses on the reader the same code the app showed.
        simulated.pressOnReader(code)
        val done = await({ bonder.state.value }) { it is ReaderBonder.State.Done || it is ReaderBonder.State.Failed }
        assertTrue("$done", done is ReaderBonder.State.Done)
        // The first recorded action must be a Save; any other action fails the cast.
        val save = await({ saved.firstOrNull() }) { it != null } as ReadersManager.Action.Save
        assertEquals(simulated.address, save.tag)
        assertEquals(simulated.serial, save.info.serial)
        // The key the reader kept is the one stored for the reader's address.
        val kept = ChannelEncryptionImpl(SecretKeySpec(simulated.key!!, "AES")).kcv
        assertArrayEquals(kept, storage.encryptionKeys.encryption(simulated.address)!!.kcv)
    }

    @Test
    fun `a code the user rejects on the reader fails the bonding and nothing is saved`() {
        AndroidKeyStoreStandIn.install()
        val storage = Storage.create(context, "device")
        val bonder = scanAndBond(storage)
        val shown = await({ bonder.state.value }) { it is ReaderBonder.State.ConfirmCode || it is ReaderBonder.State.Failed }
        bonder.action(ReaderBonder.Action.ConfirmCode)
        await({ bonder.state.value }) { it is ReaderBonder.State.ConfirmCodeOnReader }
        // Pressing the shown code plus one, for example 123457 after 123456, gives the reader a
        // code other than the one displayed.
        simulated.pressOnReader((shown as ReaderBonder.State.ConfirmCode).code + 1)
        val failed = await({ bonder.state.value }) { it is ReaderBonder.State.Failed }
        assertEquals(ReaderBonder.Error.CodeRejected, (failed as ReaderBonder.State.Failed).error)
        assertTrue(saved.isEmpty())
        // A null key on the simulated reader shows that it kept no key after the rejection.
        assertNull(simulated.key)
    }
}
