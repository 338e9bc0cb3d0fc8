package com.torlatro.sdk.core

/**
 * A part of the SDK started and stopped with it.
 */
interface Module {
    fun start() {}

    fun stop() {}
}
