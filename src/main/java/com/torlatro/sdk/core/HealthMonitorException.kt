package com.torlatro.sdk.core

/**
 * Logged to report a reader or payment health problem; reason and tag add detail to the message.
 */
class HealthMonitorException(
    message: String,
    val reason: String? = null,
    val tag: String? = null,
) : Exception(listOfNotNull(tag?.let { "[$it]" }, message, reason).joinToString(" "))
