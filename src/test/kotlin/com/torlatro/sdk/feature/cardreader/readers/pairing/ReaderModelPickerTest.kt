/*
 * Checks which reader models ReaderModelPicker offers for a user's supported reader list. A
 * missing user and a list with only unknown models fail, a list with one usable model finishes
 * without asking, and several usable models lead to a selection that can be made or cancelled.
 * Each pick builds a fresh picker whose scanner factory uses the platform Bluetooth and Bluetooth
 * LE objects. It then sends Start followed by the given actions, idles the main looper after each
 * one, and returns the final state's string form.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.userconfig.TerminalSettings
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderModelPickerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only supportedReaders varies between cases; the other settings are fixed and empty.
     */
    private class User(override val supportedReaders: Set<String>?) : UserConfig, TerminalSettings {
        override val userUUID = "merchant"
        override val currency: CurrencyCode? = null
        override val terminalLocaleString: String? = null
        override val features: Set<String>? = null
    }

    private fun pick(user: UserConfig?, vararg actions: ReaderModelPicker.Action): String {
        val picker = ReaderModelPicker.create(MutableState.create(user), EventsLoop.main) {
            ReaderScanner.create(it, Bluetooth.create(context), createBluetoothLe(context), null)
        }
        (listOf(ReaderModelPicker.Action.Start) + actions).forEach { picker.action(it); shadowOf(Looper.getMainLooper()).idle() }
        return picker.state.value.toString()
    }

    @Test
    fun modelsOfferedAreTheSupportedOnesThePairingKnows() {
        // A null user means no one is signed in.
        assertEquals("Failed[NotAuthenticated]", pick(null))
        assertEquals("Failed[NoAvailableModel]", pick(User(setOf("DATECS_DEVICE_4"))))
        // One model is chosen without asking; several are offered in the pairing's order.
        assertEquals("Done[DatecsV2]", pick(User(setOf("datecs_device_2", "DATECS_DEVICE_4"))))
        // Two usable models, so the picker waits in SelectModel with both.
        assertEquals("SelectModel[2]", pick(User(setOf("DATECS_DEVICE_2", "DATECS_DEVICE_3"))))
        // Selecting one of the offered models finishes with it.
        assertEquals("Done[DatecsV2]", pick(User(setOf("DATECS_DEVICE_2", "DATECS_DEVICE_3")), ReaderModelPicker.Action.Select(ReaderModel.DatecsV2)))
        // Stop during the selection ends as Cancelled.
        assertEquals("Failed[Cancelled]", pick(User(setOf("DATECS_DEVICE_2", "DATECS_DEVICE_3")), ReaderModelPicker.Action.Stop))
    }
}
