package com.torlatro.sdk.core.log

import com.torlatro.sdk.commons.util.Log

/**
 * A class that logs under its own tag through log, debug and warn; the tag defaults to the class's
 * simple name.
 */
interface Loggable {
    val logTag: String
        get() = javaClass.simpleName
}

fun loggable(tag: String): Loggable = object : Loggable {
    override val logTag = tag
}

fun Loggable.log(message: String) = Log[logTag].i(message)

fun Loggable.debug(message: String) = Log[logTag].d(message)

fun Loggable.warn(message: String, exception: Throwable? = null) = Log[logTag].w(message, exception)
