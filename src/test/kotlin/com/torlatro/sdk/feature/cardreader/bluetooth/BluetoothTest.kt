package com.torlatro.sdk.feature.cardreader.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun adapterTurns(state: Int) {
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun controllerFollowsPermissionsAndTheAdapter() {
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val denied = Bluetooth.create(context)
        denied.start()
        assertSame(Bluetooth.State.Denied, denied.state.value)
        denied.stop()

        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val bluetooth = Bluetooth.create(context)
        bluetooth.start()
        assertSame(Bluetooth.State.Working, bluetooth.state.value)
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
}
