package com.torlatro.sdk.commons.ext.state

import androidx.lifecycle.LiveData
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

/**
 * Follows the state while the LiveData has active observers, taking each value on the main loop.
 */
fun <T> State<T>.toLiveData(): LiveData<T> = object : LiveData<T>() {
    private val observer = StateObserver<T> { value = it }

    override fun onActive() = addObserver(observer, EventsLoop.main)

    override fun onInactive() = removeObserver(observer)
}
