package com.torlatro.sdk

/**
 * Logging settings; analytics are held back while roaming unless [allowWhileRoaming].
 */
class LogConfig {
    var allowWhileRoaming: Boolean = false
}
