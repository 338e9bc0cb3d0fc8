package com.torlatro.sdk.core.error

/**
 * Raised by the SDK's own wiring, e.g. when the host screen is asked for a feature that was not
 * configured.
 */
open class TorlatroThrowable(message: String) : Throwable(message)
