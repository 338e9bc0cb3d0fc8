/*
 * Device info (257) replies: the payload is TLV with one tag per field asked for.
 * C1 serial number (text), C2 hardware model (text), C3 software version code (4 bytes, its bytes
 * also giving the version name a.b.c.d), C4 capability flags (as ReaderCapabilities encodes them),
 * C5 battery [level 0..100, charging 0/1], C9 firmware version (text), CB DUKPT key serial number
 * (its size is the KSN size), CC colour (as ReaderColor serializes it), CD store-and-forward tag,
 * D3 Bluetooth address (6 bytes).
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

internal class DeviceInfo(
    val serial: String?,
    val hardwareModel: String?,
    val readerColor: Int?,
    val bluetoothAddress: String?,
    val software: ReaderSoftwareInfo?,
    val capabilities: ReaderCapabilities?,
    val batteryState: ReaderBatteryState,
    val dukptKsnSize: Int,
    val safTag: Int,
)

internal fun CroneCommand.toDeviceInfo(): DeviceInfo {
    val code = tag(0xC3)?.toLong()
    val firmware = tag(0xC9)?.let { String(it) }
    val battery = tag(0xC5)
    return DeviceInfo(
        serial = tag(0xC1)?.let { String(it) },
        hardwareModel = tag(0xC2)?.let { String(it) },
        readerColor = tag(0xCC)?.toLong()?.toInt(),
        bluetoothAddress = tag(0xD3)?.joinToString(":") { "%02X".format(it) },
        software = if (code == null || firmware == null) null else ReaderSoftwareInfo(
            softwareVersionCode = code,
            softwareVersionName = (24 downTo 0 step 8).joinToString(".") { (code shr it and 0xFF).toString() },
            firmwareVersion = firmware,
        ),
        capabilities = tag(0xC4)?.let { ReaderCapabilities.decodeFromInt(it.toLong()) },
        batteryState = if (battery == null || battery.size < 2) ReaderBatteryState.Unknown
        else ReaderBatteryState.create(battery[1].toInt() != 0, battery[0].toInt() and 0xFF),
        dukptKsnSize = tag(0xCB)?.size ?: 0,
        safTag = tag(0xCD)?.toLong()?.toInt() ?: 0,
    )
}

/**
 * Unknown for a missing or unknown colour.
 */
internal fun Int?.toReaderColor() = ReaderColor.values().firstOrNull { it.serialize() == this } ?: ReaderColor.Unknown

/**
 * Unsigned big-endian value of these bytes.
 */
internal fun ByteArray.toLong() = fold(0L) { value, byte -> value shl 8 or (byte.toLong() and 0xFF) }
