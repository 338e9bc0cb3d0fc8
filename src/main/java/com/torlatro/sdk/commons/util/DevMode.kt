package com.torlatro.sdk.commons.util

/**
 * Process-wide dev-mode switch, set once from the configuration when the SDK initialises. While
 * enabled, payments and refunds run against the dev-mode screens instead of a reader or backend.
 */
object DevMode {

    @Volatile
    var isEnabled: Boolean = false
        private set

    fun create(enabled: Boolean) {
        isEnabled = enabled
    }
}
