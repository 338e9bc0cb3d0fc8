/*
 * Checks that RequirementsManagerDep reports each missing requirement and opens only once
 * location, Bluetooth and a signed-in user are all present. Location and Bluetooth are driven
 * through Robolectric shadows and system broadcasts, and the user through a MutableState. The main
 * looper is idled after each change because the location info and the gate run on EventsLoop.main.
 */
package com.torlatro.sdk.feature.cardreader.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfoImpl
import com.torlatro.sdk.core.requirements.RequirementDep
import com.torlatro.sdk.core.requirements.RequirementsManagerDep
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.meta.Platform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequirementsGateTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun gateOpensOnceLocationBluetoothAndSignInAreThere() {
        // Bluetooth starts disabled, its scan and connect permissions are granted, and the
        // location permission is withheld.
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val location = LocationInfoImpl(context, Platform, EventsLoop.main).apply { start() }
        val bluetooth = Bluetooth.create(context).apply { start() }
        val user = MutableState.create<UserConfig?>(null)
        val gate = RequirementsManagerDep.create(user, location, bluetooth, EventsLoop.main)
        val looper = shadowOf(Looper.getMainLooper())
        // idle runs the tasks queued on the main looper, so the state is read only after the gate
        // has taken in the changes.
        looper.idle()
        // The expected list follows the order of RequirementDep.values(), so adding a requirement
        // changes this expectation.
        assertEquals(
            // Everything starts denied; location stays so until it is reported enabled.
            RequirementsManagerDep.State.Denied(RequirementDep.values().toList()),
            gate.state.value,
        )

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        context.sendBroadcast(Intent("android.location.MODE_CHANGED"))
        // The broadcast reports Bluetooth on even though the shadow adapter was set disabled; the
        // gate is expected to follow the broadcast.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        looper.idle()
        assertEquals(RequirementsManagerDep.State.Denied(listOf(RequirementDep.Authentication)), gate.state.value)
        // A non-null config with only userUUID set, and a null currency, is enough to grant the
        // last requirement.
        user.update { object : UserConfig { override val userUUID = "merchant"; override val currency: CurrencyCode? = null } }
        looper.idle()
        assertEquals(RequirementsManagerDep.State.Granted, gate.state.value)
    }
}
