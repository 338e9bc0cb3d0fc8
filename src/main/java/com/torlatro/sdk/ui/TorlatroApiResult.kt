package com.torlatro.sdk.ui

/**
 * What a feature answers to an API action run without a screen.
 */
interface TorlatroApiResult {

    interface Completed<T> : TorlatroApiResult {
        val payload: T
    }

    interface Failed : TorlatroApiResult {
        val reason: FailureReason
    }
}
