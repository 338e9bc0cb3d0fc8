package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

interface MutableState<T> : State<T> {

    /**
     * Replaces the value with action(current value). Returns false, and notifies no one, when the
     * result equals the current value.
     */
    fun update(action: (T) -> T): Boolean

    companion object {
        /**
         * mutate runs with the old and the new value after each change, before the observers hear
         * of it.
         */
        fun <T> create(initial: T, mutate: ((T, T) -> Unit)? = null): MutableState<T> =
            MutableStateImpl(initial, mutate)
    }
}

private class MutableStateImpl<T>(initial: T, private val mutate: ((T, T) -> Unit)?) : MutableState<T> {

    private class Entry<T>(val observer: StateObserver<T>, val loop: EventsLoop?) {
        @Volatile
        var active = true

        private var heard = false

        fun deliver(value: T, initial: Boolean = false) {
            // Only the check and the post are under the lock: a direct observer is called outside
            // it, so an observer that waits on another thread can't block that thread's delivery.
            synchronized(this) {
                if (initial && heard) return
                heard = true
                if (loop != null) {
                    loop.post { if (active) observer.onNext(value) }
                    return
                }
            }
            if (active) observer.onNext(value)
        }
    }

    private val lock = Any()
    private var current: T = initial
    private val observers = mutableListOf<Entry<T>>()

    // Changes waiting to be announced, in order. The thread that finds no one announcing drains
    // them, so a change made from inside mutate or an observer is announced after the one that
    // caused it.
    private val pending = ArrayDeque<Pair<T, T>>()
    private var announcing = false

    override val value: T
        get() = synchronized(lock) { current }

    override fun addObserver(observer: StateObserver<T>) = add(Entry(observer, null))

    override fun addObserver(observer: StateObserver<T>, loop: EventsLoop) = add(Entry(observer, loop))

    private fun add(entry: Entry<T>) {
        val snapshot = synchronized(lock) {
            observers += entry
            current
        }
        entry.deliver(snapshot, initial = true)
    }

    override fun removeObserver(observer: StateObserver<T>) {
        synchronized(lock) {
            observers.filter { it.observer === observer }.forEach {
                it.active = false
                observers -= it
            }
        }
    }

    override fun update(action: (T) -> T): Boolean {
        synchronized(lock) {
            val old = current
            val new = action(old)
            if (new == old) return false
            current = new
            pending.addLast(old to new)
            if (announcing) return true
            announcing = true
        }
        try {
            while (true) {
                val (change, targets) = synchronized(lock) {
                    val next = pending.removeFirstOrNull()
                    if (next == null) announcing = false
                    next to observers.toList()
                }
                if (change == null) return true
                mutate?.invoke(change.first, change.second)
                targets.forEach { it.deliver(change.second) }
            }
        } catch (t: Throwable) {
            // A throwing mutate or observer leaves the rest to the next update.
            synchronized(lock) { announcing = false }
            throw t
        }
    }
}
