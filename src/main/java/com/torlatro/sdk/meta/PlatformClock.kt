package com.torlatro.sdk.meta

import android.os.SystemClock

interface PlatformClock {
    /**
     * Milliseconds since the epoch; may jump when the user or network changes the time.
     */
    val currentWallTime: Long

    /**
     * Milliseconds since boot, deep sleep included; never goes back.
     */
    val timeSinceBoot: Long

    val timeSinceBootInNanos: Long
}

internal object PlatformClockImpl : PlatformClock {
    override val currentWallTime: Long get() = System.currentTimeMillis()
    override val timeSinceBoot: Long get() = SystemClock.elapsedRealtime()
    override val timeSinceBootInNanos: Long get() = SystemClock.elapsedRealtimeNanos()
}
