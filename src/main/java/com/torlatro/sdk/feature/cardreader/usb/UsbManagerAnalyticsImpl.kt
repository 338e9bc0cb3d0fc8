/*
 * Turns the USB manager's attachment and connection events into analytics events. start launches
 * two independent collectors in a scope owned by this object. Each event becomes a Gdp event under
 * one fixed domain, subdomain and page. The action names what happened, and a JSON payload
 * describes the device.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject

/**
 * Reports each USB device attach, detach, connection and failed connection.
 */
internal class UsbManagerAnalyticsImpl(
    dispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val analytics: Analytics,
) : UsbManagerAnalytics {
    /**
     * With SupervisorJob, a failure in one collector does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Events are collected only after this is called.
     */
    override fun start() {
        usbManager.deviceAttachmentEvents
            .onEach {
                // Every event that is not Attached is reported as a detach.
                report(if (it is DeviceAttachmentEvent.Attached) ACTION_ATTACHED else ACTION_DETACHED, it.usbDevice)
            }
            .launchIn(scope)
        usbManager.deviceConnectionEvents
            .onEach {
                report(
                    when (it) {
                        is DeviceConnectionEvent.Connected -> ACTION_CONNECTED
                        is DeviceConnectionEvent.ConnectionFailed -> ACTION_CONNECTION_FAILED
                        is DeviceConnectionEvent.Disconnected -> ACTION_DISCONNECTED
                    },
                    it.usbDevice,
                )
            }
            .launchIn(scope)
    }

    /**
     * The payload carries the product and vendor ids, the product name, whether the device is the
     * dock, and a fixed SDK version string.
     */
    private fun report(action: String, device: UsbDevice) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN, SUBDOMAIN, PAGE, action,
                JSONObject()
                    .put("productId", device.productId)
                    .put("vendorId", device.vendorId)
                    .put("productName", device.productName)
                    .put("isDock", device.isDock())
                    .put("sdkVersionV2", "2.52.0")
            )
        )
    }
}

/**
 * Fixed labels that every USB event is filed under; only the action differs between events.
 */
private const val DOMAIN = "Payments"
private const val SUBDOMAIN = "CardReaders"
private const val PAGE = "Usb"
private const val ACTION_ATTACHED = "DeviceAttached"
private const val ACTION_DETACHED = "DeviceDetached"
private const val ACTION_CONNECTED = "DeviceConnected"
private const val ACTION_CONNECTION_FAILED = "DeviceConnectionFailed"
private const val ACTION_DISCONNECTED = "DeviceDisconnected"
