/*
 * Holds a partial wake lock on the device while a DatecsTouchV1 or DatecsTerminal2 reader is
 * updating, with one observer per reader tag. UpdateStarted and UpdateBatch take the lock, and
 * UpdateRebooting, UpdateFailed and UpdateApplying drop it. Forgetting the tag also drops it.
 * Other states and other models are ignored.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.os.PowerManager
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.concurrent.TimeUnit

internal class DatecsStayAwakeMonitor(
    private val powerManager: PowerManager,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    private class ReaderStateObserver(
        private val powerManager: PowerManager,
        private val reader: Reader
    ) : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            when (state) {
                is DatecsReader.State.UpdateStarted -> updating()
                is DatecsReader.State.UpdateBatch -> updating()
                is DatecsReader.State.UpdateRebooting -> notUpdating()
                is DatecsReader.State.UpdateFailed -> notUpdating()
                is DatecsReader.State.UpdateApplying -> notUpdating()
                else -> return
            }
        }

        /**
         * At most one lock per observer, and null means none is held.
         */
        private var lock: PowerManager.WakeLock? = null
        private fun notUpdating() {
            lock?.release()
            lock = null
        }

        private fun updating() {
            // Several update states can arrive while the lock is already held, for example
            // repeated UpdateBatch, so this guard keeps a single lock instead of taking a new one
            // each time.
            if (lock != null) return
            lock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Torlatro::TorlatroReaderUpdate"
            ).also {
                // The two-hour timeout lets the system release the lock even if no ending state
                // ever arrives.
                it.acquire(TimeUnit.HOURS.toMillis(2))
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(this, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(this)
            // Releasing here keeps a reader that is forgotten mid-update from holding the device
            // awake until the timeout.
            notUpdating()
        }
    }

    private val observers = LinkedHashMap<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        when (model) {
            ReaderModel.DatecsTouchV1,
            ReaderModel.DatecsTerminal2 -> {
                val observer = synchronized(this) {
                    if (observers.containsKey(tag)) {
                        throw AssertionError("Reader with tag '$tag' already registered")
                    }
                    ReaderStateObserver(powerManager, reader).also { observers[tag] = it }
                }
                observer.register(eventsLoop)
            }
            else -> return
        }
    }
}
