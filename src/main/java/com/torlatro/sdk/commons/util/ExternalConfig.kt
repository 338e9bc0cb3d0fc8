package com.torlatro.sdk.commons.util

/**
 * Flags supplied by the host from outside the SDK's own configuration.
 */
fun interface ExternalConfig {
    fun getBoolean(key: String, default: Boolean): Boolean
}
