package com.torlatro.sdk.core.os

/**
 * [Internal]
 * 
 * An interface providing location related components and permissions
 */
interface LocationInfo {

    /**
     * Availability as computed by the controller. Denied is reported only on Marshmallow and
     * above, where location permission can be revoked at runtime.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * Does not block. It returns the cached fix and reads the system's last known fix only when
     * the cache is missing or older than 30 minutes.
     */
    val cachedLocation: LocationData?

    /**
     * Gets location in blocking way from this thread from cache or requests interactively
     *
     * @return location data or null
     */
    val lastKnown: LocationData?

    /**
     *  Prepares location data assynchronously
     */
    fun prepareLocation()

    /**
     * Location availability state
     */
    sealed class State {
        /**
         * Operation system location permission is allowed
         */
        object Enabled : State()

        /**
         * Operation system location permission is forbidden
         */
        object Denied : State()

        /**
         * Operation system Location services are disabled
         */
        object Disabled : State()
    }
}
