package com.torlatro.sdk.meta

import java.util.UUID

/**
 * sessionId is a random id made on first use and kept in prefs, so it stays the same for the
 * installation.
 */
class Sessions(private val prefs: Preferences) {

    val sessionId: String
        get() = synchronized(this) {
            prefs.getString(KEY_SESSION_ID) ?: UUID.randomUUID().toString().also { prefs.putString(KEY_SESSION_ID, it) }
        }

    private companion object {
        const val KEY_SESSION_ID = "session_id"
    }
}
