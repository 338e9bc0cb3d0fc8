/*
 * Timing constants for location requests, a lazily created location logger on Log, and the
 * conversion from an Android Location to LocationData.
 */
package com.torlatro.sdk.core.os

import android.location.Location
import android.os.Build
import com.torlatro.sdk.commons.util.Log

internal const val FOREGROUND_LOCATION_TIMEOUT_MILLIS = 3000L
internal const val BACKGROUND_LOCATION_TIMEOUT_MILLIS = 10000L
internal const val LOCATION_REFRESH_INTERVAL_MIN = 30L
internal const val LOCATION_PERMISSION_CHECK_DELAY_MS = 250L
internal const val LOCATION_PERMISSION_CHECK_TAG = "LOCATION_PERMISSION_CHECK_TAG"

private val locationLazy = lazy { Log["Location"] }

val Log.Companion.location: Log
    get() = locationLazy.value

/**
 * Accuracy is truncated to two decimals, for example 12.3456 becomes 1234 then 12.34; the mock
 * flag reads isMock from Android S and isFromMockProvider before.
 */
internal fun Location.toLocationData(): LocationData {
    return LocationData(
        longitude,
        latitude,
        (accuracy * 100).toInt() / 100.0,
        elapsedRealtimeNanos,
        provider,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider
    )
}
