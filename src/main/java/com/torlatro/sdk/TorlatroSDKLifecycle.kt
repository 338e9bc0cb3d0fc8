package com.torlatro.sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Default delay before the SDK is stopped after the lifecycle stops.
 */
private const val DELAY = 1 * 60 * 1000L

/**
 * The stop delay defaults to one minute (1 × 60 × 1000 = 60,000 ms).
 */
class TorlatroSDKLifecycle(private val delayMilliSeconds: Long = DELAY) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Start is immediate, but stop waits for the delay; all other events are ignored.
        when (event) {
            Lifecycle.Event.ON_START -> TorlatroSDKImpl.start()
            Lifecycle.Event.ON_STOP -> TorlatroSDKImpl.stop(delayMilliSeconds)
            else -> {
                /* intentionally left blank */
            }
        }
    }
}
