package com.torlatro.sdk.ui

/**
 * Why an action failed; each feature has its own reasons.
 */
interface FailureReason {

    /**
     * The action failed in a way nobody foresaw.
     */
    object Unknown : FailureReason {
        override fun toString() = "Unknown"
    }
}
