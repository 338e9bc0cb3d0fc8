package com.torlatro.sdk.ui

/**
 * Why an action failed; each feature has its own reasons.
 */
interface FailureReason {

    /**
     * Names the reason, by default its class's simple name.
     */
    val id: String get() = javaClass.simpleName

    /**
     * The action failed in a way nobody foresaw.
     */
    object Unknown : FailureReason {
        override fun toString() = "Unknown"
    }
}
