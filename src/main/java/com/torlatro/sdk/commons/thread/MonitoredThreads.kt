package com.torlatro.sdk.commons.thread

import com.torlatro.sdk.commons.util.Log

/**
 * Makes worker threads whose end, normal or by an uncaught error, is logged under their name.
 */
object MonitoredThreads {

    private val log = Log["MonitoredThreads"]

    /**
     * The thread is returned unstarted.
     */
    fun thread(name: String, block: () -> Unit): Thread = Thread({
        try {
            block()
            log.d("$name finished")
        } catch (t: Throwable) {
            log.e("$name failed", t)
            throw t
        }
    }, name)
}
