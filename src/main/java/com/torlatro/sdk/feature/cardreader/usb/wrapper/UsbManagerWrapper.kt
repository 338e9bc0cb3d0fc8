/*
 * Puts Android's UsbManager behind an interface for listing, permission, opening and watching
 * devices. A permission request turns the system's reply broadcast into a suspending call. A
 * receiver is registered for a package-private action, the system dialog is started with a
 * PendingIntent aimed at that action, and the reply for the requested device resumes the call.
 * Attach and detach broadcasts become a cold flow, whose receiver exists only while the flow is
 * collected.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The platform's USB host service.
 */
interface UsbManagerWrapper {
    val deviceList: List<UsbDevice>

    fun hasPermission(device: UsbDevice): Boolean

    /**
     * Asks the user for access to [device]; true when granted.
     */
    suspend fun requestPermission(device: UsbDevice): Boolean

    fun openDevice(device: UsbDevice): UsbDeviceConnection?

    /**
     * Attach (true) and detach (false) of devices while collected.
     */
    val attachments: Flow<Pair<UsbDevice, Boolean>>
}

@Suppress("DEPRECATION")
class UsbManagerWrapperImpl(context: Context) : UsbManagerWrapper {
    /**
     * Receivers are registered and unregistered on this one application context.
     */
    private val context = context.applicationContext
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    override val deviceList: List<UsbDevice>
        get() = usbManager.deviceList.values.toList()

    override fun hasPermission(device: UsbDevice) = usbManager.hasPermission(device)

    /**
     * Access that is already granted returns true at once, with no dialog or receiver.
     */
    override suspend fun requestPermission(device: UsbDevice): Boolean =
        if (hasPermission(device)) true else suspendCancellableCoroutine { continuation ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A reply for another device leaves this receiver waiting for its own.
                    val replied = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    if (replied != null && replied.deviceName != device.deviceName) return
                    // The receiver unregisters before resuming, so it handles one reply. A reply
                    // without the granted extra counts as denied.
                    context.unregisterReceiver(this)
                    // After cancellation the continuation is no longer active, so a late reply is
                    // dropped rather than resuming twice.
                    if (continuation.isActive) continuation.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                }
            }
            // Not exported, so only broadcasts sent by this app, such as the PendingIntent below,
            // reach it.
            ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
            // Cancelling the wait removes the receiver. runCatching absorbs the exception that
            // Android throws if the reply has already unregistered it.
            continuation.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
            // FLAG_MUTABLE lets the system add the device and granted extras to the intent.
            // setPackage keeps the broadcast inside this app.
            val intent = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_MUTABLE
            )
            usbManager.requestPermission(device, intent)
        }

    override fun openDevice(device: UsbDevice): UsbDeviceConnection? = usbManager.openDevice(device)

    override val attachments: Flow<Pair<UsbDevice, Boolean>> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                // The filter admits only attached and detached, so every action other than
                // attached maps to false.
                trySend(device to (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED))
            }
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Unregisters when collection stops, so each collector gets its own receiver.
        awaitClose { context.unregisterReceiver(receiver) }
    }
}

private const val ACTION_USB_PERMISSION = "com.torlatro.sdk.feature.cardreader.usb.USB_PERMISSION"
