package com.torlatro.sdk.commons.util

/**
 * Tagged logger of the SDK, written to logcat. Child loggers extend the tag with a dot, so
 * Log["Readers"]["V3"] logs as "Readers.V3". Named loggers hang on the companion as extensions
 * (Log.Companion.x) in the files that use them.
 */
class Log private constructor(val tag: String) {

    /** Whether this logger writes; a switched-off logger drops every message. */
    var enabled: Boolean = true

    fun d(message: String, exception: Throwable? = null) {
        if (enabled) android.util.Log.d(tag, message, exception)
    }

    fun i(message: String, exception: Throwable? = null) {
        if (enabled) android.util.Log.i(tag, message, exception)
    }

    fun w(message: String, exception: Throwable? = null) {
        if (enabled) android.util.Log.w(tag, message, exception)
    }

    fun e(message: String, exception: Throwable? = null) {
        if (enabled) android.util.Log.e(tag, message, exception)
    }

    /**
     * An empty child name gives a logger with this one's tag.
     */
    operator fun get(child: String): Log = if (child.isEmpty()) this else Log("$tag.$child")

    override fun toString() = "Log($tag)"

    companion object {
        operator fun get(tag: String): Log = Log(tag)
    }
}
