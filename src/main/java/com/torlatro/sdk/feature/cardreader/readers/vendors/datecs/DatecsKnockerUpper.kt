/*
 * Answers a Datecs reader's wake-up state by encrypting its cnValue with the key stored for that
 * reader's tag. register creates one ReaderStateObserver per tag, for DatecsV2 and DatecsV3 only.
 * It stores the observer in a map guarded by this instance's lock, then attaches it to the
 * reader's state on the events loop; forget detaches it. The observer reacts only to WakingUp,
 * sending either SendWakeupChain or SetKeyIsNotValid.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

internal class DatecsKnockerUpper(
    private val keysStorage: EncryptionKeysStorage,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by tag, and read or written only inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = when (model) {
            ReaderModel.DatecsV3, ReaderModel.DatecsV2 -> synchronized(this) {
                // A second register with the same tag throws and keeps the first observer.
                if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
                ReaderStateObserver(tag, reader, keysStorage).also { observers[tag] = it }
            }
            else -> return
        }
        // Runs after the lock is released; from then on, states reach the observer on eventsLoop.
        observer.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // An unknown or already forgotten tag yields null, so nothing is detached.
        val observer = synchronized(this) { observers.remove(tag) }
        observer?.unregister()
    }

    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val keysStorage: EncryptionKeysStorage
    ) : StateObserver<ReaderState> {

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(this, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(this)
        }

        /**
         * Every state other than WakingUp is ignored.
         */
        override fun onNext(value: ReaderState) {
            when (value) {
                is DatecsReader.State.WakingUp -> onWakingUp(value)
            }
        }

        private fun onWakingUp(state: DatecsReader.State.WakingUp) {
            val encryption = keysStorage.encryption(tag)

            if (encryption != null) {
                // The output buffer matches the input size; for example, an 8-byte cnValue gives
                // an 8-byte cn.
                val cn = ByteArray(state.cnValue.size)
                encryption.encrypt(state.cnValue, out = cn)
                reader.command(DatecsReaderCommand.SendWakeupChain(cn))
            } else {
                // No key is stored for this tag, so the reader gets no wake-up chain.
                reader.command(DatecsReaderCommand.SetKeyIsNotValid)
            }
        }

    }

}
