package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

/**
 * Thread used by external commands
 */
internal val EventsLoop.Companion.readers by lazy {
    EventsLoop.create("readers-manager")
}

/**
 * Shared logger tagged "ReadersManager", created once on first access.
 */
internal val Log.Companion.readersManager by lazy {
    Log.get("ReadersManager")
}

/**
 * Thread used for low level reader communication
 */
internal val EventsLoop.Companion.transport by lazy {
    EventsLoop.create("readers-transport")
}
