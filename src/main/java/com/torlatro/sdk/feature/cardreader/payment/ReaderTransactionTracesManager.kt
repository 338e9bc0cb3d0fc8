/*
 * Records each registered reader's sequence of state class names, with uptime timestamps, and
 * prints them as a table when a transaction completes. The manager keeps one observer per tag in a
 * map guarded by its monitor. register does nothing while TRACE_ENABLED is false. Each observer
 * adds a record only when the state class differs from the last one. A Completed state prints the
 * report and clears the list.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.SystemClock

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

/**
 * Responsible for tracking reader state changes for [Reader]
 * as a part of transaction lifecycle.
 * Note: when a transaction is completed, the collected reader traces will be printed to the log
 * and cleared.
 */
internal class ReaderTransactionTracesManager(
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {
    private val observers = mutableMapOf<String, ReaderStateObserver>()
    override fun forget(tag: String) {
        val observer = synchronized(this) { observers.remove(tag) }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        if (!TRACE_ENABLED) return
        val observer = synchronized(this) {
            // This duplicate-tag check runs only when JVM assertions are enabled.
            assert(!observers.containsKey(tag)) { "Reader with tag '$tag' already registered" }
            ReaderStateObserver(reader).also { observers.put(tag, it) }
        }
        observer.register(eventsLoop)
    }

    class ReaderStateObserver(private val reader: Reader) {
        /**
         * Emptied each time a new Completed state is recorded.
         */
        private val traces = ArrayList<TraceRecord>()
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                trace(state)
            }
        }

        private fun printReport(name: String, traces: List<TraceRecord>?) {
            if (traces == null) return
            Log.TransactionTrace.i("+-------------------------------------------------------------------+")
            // The name is padded so its row matches the width of the table borders.
            Log.TransactionTrace.i("| " + (name).padEnd(65) + " |")
            Log.TransactionTrace.i("+------------------------------------+---------------+--------------+")
            var prev = 0L
            traces.forEach {
                // The third column is the gap since the previous record, and the first row shows
                // 0. For example, times 1000, 1250 and 1900 print gaps 0, 250 and 650.
                val time = if (prev == 0L) 0L else it.time - prev
                prev = it.time
                Log.TransactionTrace.i(
                    "| " + it.title.padEnd(34) + " | " +
                        it.time.toString().padEnd(13) + " | " + time.toString().padStart(12) + " |"
                )
            }
            Log.TransactionTrace.i("+------------------------------------+---------------+--------------+")
        }

        private fun trace(state: ReaderState) {
            with(state::class.java.simpleName) {
                // Consecutive states of the same class are recorded once, keeping the time of the
                // first one. A Completed state is reported only when it differs from the previous
                // record.
                if (traces.isEmpty() || traces.last().title != this) {
                    // uptimeMillis counts from boot and leaves out deep sleep, so only the
                    // differences between rows carry meaning.
                    traces.add(TraceRecord(this, SystemClock.uptimeMillis()))
                    if (state is TransactionReaderStates.Completed) {
                        printReport(state.info.name, traces)
                        traces.clear()
                    }
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        data class TraceRecord(val title: String, val time: Long)
    }
}
