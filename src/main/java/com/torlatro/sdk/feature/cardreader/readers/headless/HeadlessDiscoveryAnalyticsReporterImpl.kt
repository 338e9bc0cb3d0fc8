/*
 * Compares the previous and current ReaderScanner state on each report call and sends a Gdp
 * "CardReader"/"Pairing" event through Analytics for each transition it recognises. These
 * transitions are entering initialising, scanning, Bluetooth-disabled, done or stopping, plus a
 * newly seen device while scanning continues. Each event is built by dispatch, which fills a JSON
 * payload with the session id, fixed fields and, for device events, the device's name, signal
 * strength, colour and power state. Callers must pass consecutive states, since every check
 * depends on the old/current pair.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderScanner
import org.json.JSONObject

internal class HeadlessDiscoveryAnalyticsReporterImpl(
    private val analytics: Analytics,
): HeadlessDiscoveryAnalyticsReporter {

    override fun report(
        sessionId: String,
        old: ReaderScanner.State,
        current: ReaderScanner.State
    ) {
        // Each check fires only on entry into a state, so repeated reports with an unchanged state
        // send no further events for it.
        if (old !is ReaderScanner.State.InitializingScanner && current is ReaderScanner.State.InitializingScanner) {
            dispatch(
                sessionId = sessionId,
                action = "ClickedStartScanning",
                page = "Scanning",
            )
        }

        if (old !is ReaderScanner.State.Scanning && current is ReaderScanner.State.Scanning) {
            dispatch(
                sessionId = sessionId,
                action = "ViewedScanning",
                page = "Scanning",
            )
        }

        // A device counts as new when no old device has the same address and power flag, so a
        // known reader that powers on is reported again. Only the first new device is sent, even
        // if several appear in one update.
        if ((old is ReaderScanner.State.Scanning && current is ReaderScanner.State.Scanning)) {
            // Compare old device list with new device list.
            val newDevices = current.devices.filterNot { newDevice ->
                old.devices.any { oldDevice ->
                    oldDevice.address == newDevice.address
                            && oldDevice.isPowerOn == newDevice.isPowerOn
                }
            }
            // Report an event based on what we found.
            newDevices.firstOrNull()?.let {
                dispatch(
                    sessionId = sessionId,
                    action = "FoundDevice",
                    page = "Scanning",
                    device = it,
                )
            }
        }
        if (old !is ReaderScanner.State.BluetoothDisabled && current is ReaderScanner.State.BluetoothDisabled) {
            dispatch(
                sessionId = sessionId,
                action = "ViewedBluetoothDisabled",
                page = "Permissions",
            )
        }
        // Done and StoppingScanner send the same ExitedScanning event, so a session that passes
        // through StoppingScanner and then Done reports it on both transitions.
        if (old !is ReaderScanner.State.Done && current is ReaderScanner.State.Done) {
            dispatch(
                sessionId = sessionId,
                action = "ExitedScanning",
                page = "Scanning",
                reason = "Cancelled",
            )
        }

        if (old !is ReaderScanner.State.StoppingScanner && current is ReaderScanner.State.StoppingScanner) {
            dispatch(
                sessionId = sessionId,
                action = "ExitedScanning",
                page = "Scanning",
                reason = "Cancelled",
            )
        }
    }

    private fun dispatch(
        sessionId: String,
        action: String,
        page: String,
        reason: String? = null,
        device: Device? = null,
    ) {
        // The reason and device fields are written only when given, so only exit events carry
        // "reason" and only FoundDevice carries the device keys.
        val details = JSONObject().apply {
            put("sdkVersionV2", "2.52.0")
            put("sessionId", sessionId)
            put("readerType", ReaderModel.DatecsV3.identifier(ReaderCapabilities(true, true, true, false, false)))
            reason?.let { put("reason", it) }
            device?.let {
                put("name", it.name)
                put("rssi", it.rssi.toLong())
                put("color", toReaderColorDescription(device))
                put("powerState", toPowerStateDescription(device))
            }
            put("uiMode", "Headful")
        }

        val event = Gdp.Event(
            domain = "CardReader",
            subdomain = "Pairing",
            page = page,
            action = action,
            payload = details,
        )

        analytics.dispatch(event)
    }

    private fun toPowerStateDescription(device: Device) =
        if (device.isPowerOn) "ON"
        else "OFF"

    /**
     * The when has no else branch, so it must cover every ReaderColor value and a new colour needs
     * a branch here. Unknown is sent as an empty string rather than being left out.
     */
    private fun toReaderColorDescription(device: Device) =
        when (device.color) {
            ReaderColor.Unknown -> ""
            ReaderColor.White -> "LIGHT"
            ReaderColor.Black -> "DARK"
            ReaderColor.Ocean -> "OCEAN"
        }
}
