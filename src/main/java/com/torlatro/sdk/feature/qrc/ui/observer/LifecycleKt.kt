/*
 * Lets code run cleanup when a lifecycle ends, through an observer that removes itself.
 */
package com.torlatro.sdk.feature.qrc.ui.observer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Runs [block] once, when this lifecycle reaches ON_DESTROY.
 */
internal fun Lifecycle.onDestroyed(block: () -> Unit) {
    addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Removed before block runs, so the observer is gone even if block throws.
                removeObserver(this)
                block()
            }
        }
    })
}
