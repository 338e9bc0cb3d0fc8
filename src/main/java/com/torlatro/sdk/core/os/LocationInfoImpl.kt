/*
 * Wraps the Android LocationManager to report a permission and services state and to supply
 * locations. start and stop are reference counted and run as posts on the events loop: the first
 * start registers a mode-change receiver, begins polling permission on Marshmallow and later, and
 * fetches a location into a shared cache, while the matching last stop unregisters the receiver
 * and cancels the polling. Reads check the system's last known location first and, when it is
 * missing or older than the refresh interval, block the calling thread on a one-shot fresh request
 * through LocationReceiver until a result or the timeout.
 */
package com.torlatro.sdk.core.os

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo.State
import com.torlatro.sdk.core.os.LocationInfo.State.Denied
import com.torlatro.sdk.core.os.LocationInfo.State.Disabled
import com.torlatro.sdk.core.os.LocationInfo.State.Enabled
import com.torlatro.sdk.meta.AndroidVersion.Marshmallow
import com.torlatro.sdk.meta.AndroidVersion.Pie
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformClock
import java.util.concurrent.TimeUnit

/**
 * A LocationManager wrapper class.
 * 
 * Provides location related components and permissions
 */
class LocationInfoImpl(
    private val context: Context,
    private val platform: Platform,
    private val eventsLoop: EventsLoop
) : BroadcastReceiver(), LocationInfoController {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Computed at construction, so state has a value before start is ever called; this relies on
     * locationManager being initialized above it.
     */
    override val state: MutableState<LocationInfo.State> =
        MutableState.create(getCurrentState())

    /**
     * Consults only the system's last known location, never a fresh request, so it does not wait
     * on a timeout; it refreshes only when permission is granted, services are on and the cache is
     * empty or stale, otherwise it returns the cache as is, possibly null.
     */
    override val cachedLocation: LocationData?
        get() {
            if (isAllowed() && isEnabled() && isNullOrOutdated(lastKnownLocation)) {
                lastKnownLocation = requestLastKnownLocationFromSystem()
            }

            return lastKnownLocation?.toLocationData()
        }

    /**
     * May block the caller up to the 3 second foreground timeout; there is no permission check
     * here, so a denial surfaces as a caught SecurityException and a null result, which keeps the
     * previous cache instead of clearing it.
     */
    override val lastKnown: LocationData?
        get() {
            getLocationFromSystem(FOREGROUND_LOCATION_TIMEOUT_MILLIS)?.let { lastKnownLocation = it }
            return lastKnownLocation?.toLocationData()
        }

    /**
     * Called for the mode-change broadcast registered in start, recomputing state when location
     * services are switched.
     */
    override fun onReceive(context: Context, intent: Intent) {
        state.update { getCurrentState(it) }
    }

    override fun prepareLocation() {
        // Runs the fetch, which may wait up to the 10 second background timeout, on the events
        // loop so the caller returns at once.
        eventsLoop.post { fetchAndCacheLocation() }
    }

    override fun start() {
        // refCount is only changed inside posts to the events loop.
        eventsLoop.post {
            refCount++
            if (refCount == 1) {
                // fetch initial state and register receiver
                state.update { getCurrentState(it) }
                // Only the first start registers; for example start, start, stop leaves refCount
                // at 1 and the receiver still registered.
                context.registerReceiver(this, IntentFilter("android.location.MODE_CHANGED"))

                // Begins the self-rescheduling permission poll that the last stop cancels by its
                // tag.
                if (platform.info.isVersionAtLeast(Marshmallow)) {
                    schedulePermissionCheck()
                }

                // Runs inline inside this post, so the events loop can be held up to the
                // background timeout.
                fetchAndCacheLocation()
            }
        }
    }

    override fun stop() {
        eventsLoop.post {
            // Ignores unmatched stop calls so the count never goes below zero and the receiver is
            // not unregistered twice.
            if (refCount == 0) return@post

            refCount--
            if (refCount == 0) {
                context.unregisterReceiver(this)

                if (platform.info.isVersionAtLeast(Marshmallow)) {
                    // Cancelling the tag ends the poll chain, because each check schedules the
                    // next under the same tag.
                    eventsLoop.cancel(LOCATION_PERMISSION_CHECK_TAG)
                }
            }
        }
    }

    // Since there is no mechanism to listen for permission change on Android M and above we track it manually
    private fun doCheckPermission() {
        state.update { getCurrentState(it) }
        // schedule next one to track permission changes
        schedulePermissionCheck()
    }

    private fun fetchAndCacheLocation() {
        // Without both checks the cache is left unchanged.
        if (isAllowed() && isEnabled()) {
            getLocationFromSystem(BACKGROUND_LOCATION_TIMEOUT_MILLIS)?.let { lastKnownLocation = it }
        }
    }

    private var refCount = 0
    private var lastKnownLocation: Location? = null

    /**
     * On Marshmallow and later permission is checked first, so an app without permission reports
     * Denied even when services are off; below Marshmallow only the services switch decides
     * between Enabled and Disabled.
     */
    private fun getCurrentState(current: State? = null): State {
        return when {
            platform.info.isVersionAtLeast(Marshmallow) -> {
                when {
                    !isAllowed() -> Denied
                    !isEnabled() -> Disabled
                    else -> Enabled
                }
            }
            isEnabled() -> Enabled
            else -> Disabled
        }
    }

    /**
     * Returns the last known location when fresh enough, otherwise a fresh request, falling back
     * to the stale location when that request yields nothing; a SecurityException or any other
     * RuntimeException is logged and gives null.
     */
    private fun getLocationFromSystem(timeout: Long): Location? {
        try {
            // Try to get last known location from system first
            val lastKnownLocationFromSystem = requestLastKnownLocationFromSystem()
            Log.location.d("[Location] Received last known location from system: $lastKnownLocationFromSystem")

            // If location is outdated or null, request fresh location update from system
            return if (isNullOrOutdated(lastKnownLocationFromSystem)) {
                requestFreshLocationFromSystem(timeout) ?: lastKnownLocationFromSystem
            } else {
                lastKnownLocationFromSystem
            }
        } catch (e: SecurityException) {
            Log.location.w("[Location] Insufficient permission while getting location", e)
        } catch (e: RuntimeException) {
            Log.location.e("[Location] Error while getting location", e)
        }
        return null
    }

    private fun isAllowed(): Boolean {
        // Only the fine permission counts, so an app granted coarse location alone is treated as
        // not allowed.
        return context.checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
    }

    private fun isEnabled(): Boolean {
        // From Pie one system switch decides; earlier versions count services as on when either
        // the network or the GPS provider is enabled.
        return if (platform.info.isVersionAtLeast(Pie)) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    /**
     * Compares boot-relative nanoseconds, so wall-clock changes do not matter; for example a
     * location taken 31 minutes ago differs by about 1.86e12 ns, above the 1.8e12 ns of 30
     * minutes, and counts as outdated.
     */
    private fun isNullOrOutdated(location: Location?): Boolean {
        return location == null || // Location is null
                // Location is cached for more than 30 min.
                platform.clock.timeSinceBootInNanos - location.elapsedRealtimeNanos > TimeUnit.MINUTES.toNanos(
                    LOCATION_REFRESH_INTERVAL_MIN
                )
    }

    private fun requestFreshLocationFromSystem(timeout: Long): Location? {
        Log.location.d("[Location] Requesting fresh location from system with timeout: ${timeout}ms")

        // A new receiver per call, so a late callback from an earlier request cannot complete this
        // wait.
        val receiver = LocationReceiver(platform.clock)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // getProviders(true) lists only enabled providers, so fused is chosen only when it is
            // enabled, with network as the fallback.
            val provider = if (locationManager.getProviders(true).contains(LocationManager.FUSED_PROVIDER)) {
                LocationManager.FUSED_PROVIDER
            } else {
                LocationManager.NETWORK_PROVIDER
            }

            Log.location.d("[Location] Using provider: $provider")

            val locationRequest = LocationRequest.Builder(0).setQuality(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY).build()

            val cancellationSignal = CancellationSignal()
            // The callback runs on the main executor, so if this code runs on the main thread the
            // callback cannot arrive until the wait below times out; a null location completes as
            // Unavailable so the wait ends early.
            locationManager.getCurrentLocation(provider, locationRequest, cancellationSignal, context.mainExecutor) { location ->
                if (location != null) {
                    receiver.onLocationChanged(location)
                } else receiver.completeWithNoLocation()
            }

            return receiver.waitForResult(timeout).also {
                // Cancels a request still pending when the wait timed out.
                cancellationSignal.cancel()
            }
        } else {
            // Before Android S coarse criteria let the system pick the provider for the single
            // update.
            val criteria = Criteria().apply {
                accuracy = Criteria.ACCURACY_COARSE
                isBearingRequired = false
                isSpeedRequired = false
            }

            // Callbacks are delivered on the main looper, with the same main-thread limit as the
            // newer path.
            locationManager.requestSingleUpdate(criteria, receiver, Looper.getMainLooper())

            return receiver.waitForResult(timeout).also {
                // Removes a still-registered listener after a timeout. Once a result has arrived,
                // removing has no further effect.
                locationManager.removeUpdates(receiver)
            }
        }
    }

    private fun requestLastKnownLocationFromSystem(): Location? {
        try {
            // The GPS location is used only when fresh; otherwise the network location is returned
            // even if stale or null, leaving staleness to the caller.
            return (
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.takeIf { !isNullOrOutdated(it) }
                        ?: locationManager.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER
                        )
                    ) as? Location
        } catch (e: SecurityException) {
            Log.location.w("[Location] Insufficient permission while getting last known location", e)
        } catch (e: RuntimeException) {
            Log.location.e("[Location] Error while getting last known location", e)
        }

        return null
    }

    private fun schedulePermissionCheck() {
        // Each run reschedules itself, giving a 250 ms poll that lasts until stop cancels the tag.
        eventsLoop.schedule(LOCATION_PERMISSION_CHECK_TAG, LOCATION_PERMISSION_CHECK_DELAY_MS, TimeUnit.MILLISECONDS) {
            doCheckPermission()
        }
    }

    /**
     * One-shot hand-off from a system callback thread to a blocked caller: callbacks set value and
     * notify under monitor, and waitForResult waits until value leaves Empty or the timeout
     * elapses.
     */
    class LocationReceiver(private val clock: PlatformClock) : LocationListener {

        private val monitor = Object()
        private var value: LocationValue = LocationValue.Empty

        override fun onLocationChanged(location: Location) {
            Log.location.d("[Location] Received fresh location from system. $location")
            synchronized(monitor) {
                value = LocationValue.Value(location)
                monitor.notifyAll()
            }
        }

        override fun onProviderDisabled(provider: String) {
            // Complete waiting as there won't be valid location now
            synchronized(monitor) {
                value = LocationValue.Disabled
                monitor.notifyAll()
            }
        }

        fun waitForResult(timeout: Long): Location? {
            var result: Location? = null
            synchronized(monitor) {
                try {
                    val start = clock.timeSinceBoot
                    // The loop re-checks value after each wake, so a wakeup before any callback
                    // does not end the wait early.
                    while (value == LocationValue.Empty && (clock.timeSinceBoot - start < timeout)) {
                        monitor.wait(timeout)
                    }

                    val currentValue = value
                    // Disabled and Unavailable end the wait but give null, as does an interrupt.
                    if (currentValue is LocationValue.Value) {
                        result = currentValue.location
                    }
                } catch (ignore: InterruptedException) {
                    // return null
                }
            }
            return result
        }

        fun completeWithNoLocation() {
            synchronized(monitor) {
                value = LocationValue.Unavailable
                monitor.notifyAll()
            }
        }

        override fun onProviderEnabled(provider: String) {
            // Do nothing
        }

        /**
         * Empty means still waiting; each other case ends the wait and only Value carries a
         * location.
         */
        sealed class LocationValue {
            object Empty: LocationValue()
            object Disabled: LocationValue()
            object Unavailable: LocationValue()
            class Value(val location: Location): LocationValue()
        }
    }
}
