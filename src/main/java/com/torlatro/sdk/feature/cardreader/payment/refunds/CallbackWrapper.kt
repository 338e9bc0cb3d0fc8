/*
 * Wraps a refund callback so that each onSuccess and onFailure is posted onto the given events
 * loop and delivered there.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.thread.EventsLoop

internal class CallbackWrapper<T, E : Any>(
    private val eventsLoop: EventsLoop,
    private val callback: RefundsManager.Callback<T, E>
) : RefundsManager.Callback<T, E> {

    override fun onSuccess(payload: T) {
        eventsLoop.post { callback.onSuccess(payload) }
    }

    override fun onFailure(reason: E) {
        eventsLoop.post { callback.onFailure(reason) }
    }
}
