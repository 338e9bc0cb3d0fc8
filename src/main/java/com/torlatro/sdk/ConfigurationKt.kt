/*
 * Builds a Configuration for the given context, runs the caller's block on it, and returns it.
 */
@file:JvmName("ConfigurationKt")

package com.torlatro.sdk

import android.content.Context

fun config(context: Context, init: Configuration.() -> Unit): Configuration {
    val configuration = Configuration(context)
    configuration.init()
    return configuration
}
