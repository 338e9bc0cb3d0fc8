package com.torlatro.sdk.commons.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Runs tasks one at a time, in the order posted, on one thread. A scheduled task carries a tag;
 * cancel(tag) drops every task with that tag not yet run.
 */
class EventsLoop private constructor(looper: Looper) : Executor {

    private val handler = Handler(looper)

    private val dispatcher by lazy { handler.asCoroutineDispatcher() }

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    override fun execute(command: Runnable) {
        handler.post(command)
    }

    fun schedule(tag: String, delay: Long, unit: TimeUnit, block: () -> Unit) {
        handler.postAtTime(block, tag, SystemClock.uptimeMillis() + unit.toMillis(delay))
    }

    fun cancel(tag: String) {
        handler.removeCallbacksAndMessages(tag)
    }

    fun asDispatcher(): CoroutineDispatcher = dispatcher

    companion object {
        /**
         * The application's main (UI) thread.
         */
        val main: EventsLoop by lazy { EventsLoop(Looper.getMainLooper()) }

        val background: EventsLoop by lazy { create("background") }

        fun create(name: String): EventsLoop = sequential(name, Thread.NORM_PRIORITY)

        /**
         * A loop on a new thread of the given java.lang.Thread priority.
         */
        fun sequential(name: String, priority: Int): EventsLoop {
            // HandlerThread.run resets the thread to its default priority after publishing the
            // looper, so the priority is set in onLooperPrepared, which runs after that reset.
            val thread = object : HandlerThread(name) {
                override fun onLooperPrepared() {
                    this.priority = priority
                }
            }
            thread.start()
            return EventsLoop(thread.looper)
        }
    }
}
