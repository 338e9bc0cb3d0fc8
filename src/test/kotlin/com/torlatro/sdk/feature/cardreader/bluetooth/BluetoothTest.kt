/*
 * Covers the card reader Bluetooth layer under Robolectric in three checks. The first follows the
 * controller's state as permissions and adapter broadcasts change. The second reads a
 * characteristic through a GATT link that never connected. The third scans without permissions.
 * Adapter changes reach the controller here only as ACTION_STATE_CHANGED broadcasts, which
 * adapterTurns sends and then lets the main looper deliver.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.CharacteristicsFactoryImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.GattConnectionImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapperImpl
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Robolectric delivers broadcasts on the main looper, so the state must not be read until
     * after the idle. Without it, the check would run before the receiver sees the new adapter
     * state.
     */
    private fun adapterTurns(state: Int) {
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun controllerFollowsPermissionsAndTheAdapter() {
        // The adapter is on but no Bluetooth permission is granted yet, so the first controller
        // starts in Denied.
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val denied = Bluetooth.create(context)
        denied.start()
        assertSame(Bluetooth.State.Denied, denied.state.value)
        denied.stop()

        // Granting scan and connect permissions lets a newly created controller reach Working with
        // the adapter on.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val bluetooth = Bluetooth.create(context)
        bluetooth.start()
        assertSame(Bluetooth.State.Working, bluetooth.state.value)
        // TURNING_OFF already counts as Disabled, and STATE_ON brings the controller back to
        // Working.
        adapterTurns(BluetoothAdapter.STATE_TURNING_OFF)
        assertSame(Bluetooth.State.Disabled, bluetooth.state.value)
        adapterTurns(BluetoothAdapter.STATE_ON)
        assertSame(Bluetooth.State.Working, bluetooth.state.value)

        // Stopped, it no longer listens to the adapter.
        bluetooth.stop()
        assertSame(Bluetooth.State.Stopped, bluetooth.state.value)
        adapterTurns(BluetoothAdapter.STATE_TURNING_OFF)
        assertSame(Bluetooth.State.Stopped, bluetooth.state.value)
    }

    @Test
    fun readThatTheLinkCannotStartFailsTheReader() {
        val address = "00:11:22:33:44:55"
        val device = context.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)
        // The lock is made for the device's address and takes the controller as a
        // BluetoothController, the type this cast expects Bluetooth.create to return.
        val lock = ConnectionLock.create(address, Bluetooth.create(context) as BluetoothController)
        // Not connected: the link has no BluetoothGatt, so no read can start.
        val connection = GattConnectionImpl(context, device, lock, false)
        // The characteristic carries only the read property and read permission, so the factory's
        // result is cast to ReadableCharacteristic to obtain a reader.
        val characteristic = CharacteristicsFactoryImpl(connection, BuffersFactory).create(
            BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ),
            20,
        ) as ReadableCharacteristic
        val reader = characteristic.newReader()

        // Bounded, so a read that waits for a value that never comes fails the test instead of hanging it.
        val thread = Executors.newSingleThreadExecutor()
        try {
            // reader.read() throws inside the executor, so get wraps the failure in an
            // ExecutionException. Its cause is the IOException, whose own cause carries the
            // message "Read failed". A timeout would end the test with a TimeoutException instead.
            val error = assertThrows(ExecutionException::class.java) { thread.submit(Callable { reader.read() }).get(5, TimeUnit.SECONDS) }
            assertTrue(error.cause is IOException)
            assertEquals("Read failed", error.cause?.cause?.message)
        } finally {
            // shutdownNow interrupts the worker, so a read still blocked when an assertion fails
            // does not keep the thread alive.
            thread.shutdownNow()
        }
    }

    @Test
    fun scanWithoutPermissionsEndsEmpty() {
        // No location or scan permission is granted.
        val results = runBlocking { ManagerWrapperImpl(context).scan(setOf("0000fff0-0000-1000-8000-00805f9b34fb")).toList() }
        assertEquals(emptyList<Any>(), results)
    }
}
