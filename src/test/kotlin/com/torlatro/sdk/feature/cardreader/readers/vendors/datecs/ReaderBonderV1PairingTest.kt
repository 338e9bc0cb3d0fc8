package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A model-1 reader, already bonded, paired over its classic Bluetooth (RFCOMM) link as
 * ReaderBonder.create builds the bonder. Nothing answers on the link, and the device's clock does
 * not move, so the reader waits for its info without timing out.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderBonderV1PairingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val saved = CopyOnWriteArrayList<ReadersManager.Action>()
    private val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReadersManager::class.java)) { _, method, args ->
        if (method.name == "action") saved += args[0] as ReadersManager.Action else error(method.name)
    } as ReadersManager

    private fun <T> await(value: () -> T, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done(value()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return value()
    }

    @Test
    fun `a pairing stopped while the reader gives its info disconnects the reader`() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setUuids(arrayOf(ParcelUuid(SPP_UUID)))
        // Robolectric hands out one RFCOMM socket, this one, for every link opened.
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        val bluetooth = Bluetooth.create(context).also { it.start() }
        val bonder = ReaderBonderV1(bluetooth, bluetooth.peripheral(device.address, BluetoothDevice.DEVICE_TYPE_CLASSIC), "Datecs 4466", manager)
        bonder.action(ReaderBonder.Action.Start)

        // Connected, the reader is asked for its info.
        val sink = shadowOf(socket).outputStreamSink
        assertTrue(await({ sink.available() }) { it > 0 } > 0)
        assertTrue(socket.isConnected)
        bonder.action(ReaderBonder.Action.Stop)
        val failed = await({ bonder.state.value }) { it is ReaderBonder.State.Failed }
        assertEquals(ReaderBonder.Error.Cancelled, (failed as ReaderBonder.State.Failed).error)
        assertFalse(await({ socket.isConnected }) { !it })
        assertTrue(saved.isEmpty())
    }
}
