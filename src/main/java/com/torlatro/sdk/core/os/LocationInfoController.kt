/*
 * Adds start and stop to the location interface; calling the companion returns one shared
 * LocationInfoImpl, built on first use from the application context with the background events
 * loop.
 */
package com.torlatro.sdk.core.os

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.meta.Platform

/**
 * [Internal]
 * 
 * A controller interface for LocationInfo
 */
interface LocationInfoController : LocationInfo {

    fun start()

    fun stop()

    companion object : (Context) -> LocationInfoController {
        @Volatile
        private var instance: LocationInfoController? = null

        // The volatile read skips the lock once an instance exists; the second check inside the
        // lock stops two racing callers from each building one.
        override fun invoke(context: Context): LocationInfoController = instance ?: synchronized(this)
        {
            instance ?: LocationInfoImpl(context.applicationContext, Platform, EventsLoop.background).also {
                instance = it
            }
        }
    }
}
