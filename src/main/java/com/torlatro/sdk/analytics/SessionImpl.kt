/*
 * Maps event timestamps to session ids, keeping one id until the gap between calls exceeds the
 * timeout.
 */
package com.torlatro.sdk.analytics

import java.util.concurrent.TimeUnit

class SessionImpl(
    timeout: Long,
    timeUnit: TimeUnit,
    private val formatter: Gdp.DataFormatter = Gdp.DataFormatter.create()
) : Gdp.Session {

    private val timeoutMs = timeUnit.toMillis(timeout)
    private var lastTimestamp = 0L
    private var lastSession = ""

    override fun next(timestamp: Long): String = synchronized(this) {
        // With a 30-minute timeout, calls 29 minutes apart share an id, while a call 31 minutes
        // after the previous one starts a new id.
        if (lastSession.isEmpty() || timestamp - lastTimestamp > timeoutMs) {
            lastSession = formatter.format(timestamp)
        }
        lastTimestamp = timestamp
        lastSession
    }
}
