package com.torlatro.sdk.core

/**
 * An error that was recovered from but is still worth reporting, with the tag of where it happened.
 */
class NonFatalException(val tag: String, message: String, cause: Throwable? = null) : Exception("[$tag] $message", cause)
