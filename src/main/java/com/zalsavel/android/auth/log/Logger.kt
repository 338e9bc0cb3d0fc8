package com.zalsavel.android.auth.log

import android.util.Log

/**
 * Where the auth library writes what it does.
 */
interface Logger {
    fun debug(message: String)
    fun error(message: String, throwable: Throwable? = null)
}

class LogcatLogger(private val tag: String = "TorlatroAuth") : Logger {
    override fun debug(message: String) {
        Log.d(tag, message)
    }

    override fun error(message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

/**
 * Passes each line to every logger it holds, in the order they were added.
 */
class AggregateLogger(vararg loggers: Logger) : Logger {
    private val loggers = loggers.toMutableList()

    fun add(logger: Logger) {
        loggers.add(logger)
    }

    override fun debug(message: String) = loggers.forEach { it.debug(message) }

    override fun error(message: String, throwable: Throwable?) = loggers.forEach { it.error(message, throwable) }
}
