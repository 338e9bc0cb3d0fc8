/*
 * Drives key setup for Datecs readers by answering their authorization states with commands built
 * from the key stored per tag. register keeps one ReaderStateObserver per tag, for DatecsV2 and
 * DatecsV3 only, in a lock-guarded map and attaches it to the reader's state on the events loop.
 * forget removes and detaches it. Unauthorized leads to SetupEncryption, or to SetKeyIsNotValid
 * when no key is stored, and VerifyKey leads to a VerifyKey command.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

internal class DatecsReaderAuthorizer(
    private val keysStorage: EncryptionKeysStorage,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by tag, and accessed only inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = when (model) {
            // Other models return before any observer is created; a duplicate tag throws
            // AssertionError.
            ReaderModel.DatecsV3, ReaderModel.DatecsV2 -> synchronized(this) {
                if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
                ReaderStateObserver(tag, reader, keysStorage).also { observers[tag] = it }
            }
            else -> return
        }
        // Attached outside the lock; states then arrive on eventsLoop.
        observer.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // Removal happens under the lock and detaching happens outside it; an unknown tag does
        // nothing.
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
         * States other than Unauthorized and VerifyKey pass through without any command.
         */
        override fun onNext(value: ReaderState) {
            when (value) {
                is DatecsReader.State.Unauthorized -> onUnauthorized()
                is DatecsReader.State.VerifyKey -> onChannelEncrypted(value)
            }
        }

        private fun onUnauthorized() {
            val encryption = keysStorage.encryption(tag)

            if (encryption != null) {
                // Hands the stored encryption to the reader so it can set up the channel.
                reader.command(DatecsReaderCommand.SetupEncryption(encryption))
            } else {
                reader.command(DatecsReaderCommand.SetKeyIsNotValid)
            }
        }

        private fun onChannelEncrypted(state: DatecsReader.State.VerifyKey) {
            // Uses the check value of the encryption carried in the state, not one read again from
            // keysStorage.
            reader.command(DatecsReaderCommand.VerifyKey(state.encryption.kcv))
        }

    }

}
