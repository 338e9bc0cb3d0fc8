package com.torlatro.sdk.meta

/**
 * The device facilities the SDK reads. The companion is the real device; tests may pass their own.
 */
interface Platform {
    val info: PlatformInfo
    val clock: PlatformClock
    val bluetooth: PlatformBluetooth

    companion object : Platform {
        override val info: PlatformInfo = PlatformInfoImpl
        override val clock: PlatformClock = PlatformClockImpl
        override val bluetooth: PlatformBluetooth = PlatformBluetoothImpl
    }
}
