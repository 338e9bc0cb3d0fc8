/*
 * Keeps one state observer per DatecsV2 reader tag and sends that reader a CheckSleep command
 * whenever it reports DeepSleep. Callbacks run on the events loop passed in, and registering any
 * other model does nothing.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

internal class DatecsSleepMonitor(private val eventsLoop: EventsLoop) : ReaderStateManager {
    private class ReaderStateObserver(private val reader: Reader) : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            if (state is DatecsReader.State.DeepSleep) onDeepSleep()
        }

        private fun onDeepSleep() {
            reader.command(DatecsReaderCommand.CheckSleep)
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(this, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(this)
        }
    }

    private val observers = LinkedHashMap<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The map is changed under the lock but unregister runs outside it; an unknown tag does
        // nothing.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        when (model) {
            ReaderModel.DatecsV2 -> {
                // Registering a tag twice without forget in between throws AssertionError; the
                // observer is attached to the reader only after its map entry exists.
                val observer = synchronized(this) {
                    if (observers.containsKey(tag)) {
                        throw AssertionError("Reader with tag '$tag' already registered")
                    }
                    ReaderStateObserver(reader).also { observers[tag] = it }
                }
                observer.register(eventsLoop)
            }
            else -> return
        }
    }
}
