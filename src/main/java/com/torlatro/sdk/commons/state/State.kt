package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

/**
 * A value that changes over time. An observer added without a loop gets the current value at once
 * on the caller's thread and later values on the updating thread; one added with a loop gets them
 * all, in order, posted on that loop. Removing an observer stops deliveries not yet made.
 */
interface State<T> {

    /**
     * The current value, read through the delivery an observer gets when added.
     */
    val value: T
        get() {
            val holder = arrayOfNulls<Any?>(1)
            val observer = StateObserver<T> { holder[0] = it }
            addObserver(observer)
            removeObserver(observer)
            @Suppress("UNCHECKED_CAST")
            return holder[0] as T
        }

    fun addObserver(observer: StateObserver<T>)

    fun addObserver(observer: StateObserver<T>, loop: EventsLoop)

    fun removeObserver(observer: StateObserver<T>)
}
