package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

internal interface DatecsReader : Reader {

    /**
     * Every state also implements a generic ReaderState category (Connecting, Disconnecting,
     * Sleeping and so on), so shared code can react by category without knowing Datecs-specific
     * states. Moving a state to another category changes how that code treats it.
     */
    sealed class State : ReaderState {

        object Invalid : State(), ReaderState.Invalid {
            override fun toString(): String = "Invalid"
        }

        object Initial : State(), ReaderState.Initial {
            override fun toString(): String = "Initial"
        }

        /**
         * This is a data class, so two Disconnecting values with the same reason are equal. The
         * reason defaults to Initial when none is given.
         */
        data class Disconnecting(
            override val reason: ReaderDisconnectionReason = ReaderDisconnectionReason.Initial
        ) : State(), ReaderState.Disconnecting {
            override fun toString(): String = "Disconnecting[reason = $reason]"
        }

        /**
         * Resetting counts as disconnecting and always reports UnexpectedReaderState.
         * displayTextErrorStatus may be null and is left out of toString.
         */
        class Resetting(val displayTextErrorStatus: Int?) : State(), ReaderState.Disconnecting {
            override val reason: ReaderDisconnectionReason = ReaderDisconnectionReason.UnexpectedReaderState

            override fun toString(): String = "Resetting"
        }

        /**
         * This equals another Disconnected value with the same reason. The reason defaults to
         * Initial.
         */
        data class Disconnected(
            override val reason: ReaderDisconnectionReason = ReaderDisconnectionReason.Initial
        ) : State(), ReaderState.Disconnected {
            override fun toString(): String = "Disconnected[reason = $reason]"
        }

        object AttachedToTransport : State(), ReaderState.Connecting {
            override fun toString(): String = "AttachedToTransport"
        }

        object Connecting : State(), ReaderState.Connecting {
            override fun toString(): String = "Connecting"
        }

        object FallingInSleep : State(), ReaderState.FallingInSleep {
            override fun toString(): String = "FallingInSleep"
        }

        /**
         * DeepSleep falls under the FallingInSleep category, not Sleeping, so it is not treated as
         * a settled sleep state.
         */
        object DeepSleep : State(), ReaderState.FallingInSleep {
            override fun toString(): String = "DeepSleep"
        }

        /**
         * States holding byte arrays are plain classes, not data classes. Equality is by identity,
         * and toString prints only the name, never the bytes.
         */
        class Sleeping(internal val cnValue: ByteArray) : State(), ReaderState.Sleeping {
            override fun toString(): String = "Sleeping"
        }

        class WakingUp(val cnValue: ByteArray) : State(), ReaderState.WakingUp {
            override fun toString(): String = "WakingUp"
        }

        /**
         * AwaitingAwake shares the WakingUp category with WakingUp. wakeUpChain is left out of
         * toString.
         */
        class AwaitingAwake(val wakeUpChain: ByteArray) : State(), ReaderState.WakingUp {
            override fun toString(): String = "AwaitingAwake"
        }

        object Unauthorized : State(), ReaderState.Connecting {
            override fun toString(): String = "Unauthorized"
        }

        /**
         * keyType and key are left out of toString, like the other pairing payloads.
         */
        class PairingStarted(val keyType: Byte, val key: ByteArray) : State(), ReaderState.Connecting {
            override fun toString(): String = "PairingStarted"
        }

        class ConfirmShared(val confirm: ByteArray) : State(), ReaderState.Connecting {
            override fun toString(): String = "ConfirmShared"
        }

        class NonceShared(val nonce: ByteArray) : State(), ReaderState.Connecting {
            override fun toString(): String = "NonceShared"
        }

        /**
         * A bad key is reported as Invalid, not as a disconnect.
         */
        object InvalidKey : State(), ReaderState.Invalid {
            override fun toString(): String = "InvalidKey"
        }

        object DisplayingCheckValue : State(), ReaderState.Connecting {
            override fun toString(): String = "DisplayingCheckValue"
        }

        object CheckValueConfirmed : State(), ReaderState.Connecting {
            override fun toString(): String = "CheckValueConfirmed"
        }

        object CheckValueRejected : State(), ReaderState.Connecting {
            override fun toString(): String = "CheckValueRejected"
        }

        /**
         * A check-value timeout is a disconnect, not a connecting step, and always reports
         * UnexpectedReaderState.
         */
        object CheckValueTimeout : State(), ReaderState.Disconnecting {
            override val reason = ReaderDisconnectionReason.UnexpectedReaderState

            override fun toString(): String = "CheckValueTimeout"
        }

        /**
         * Failed pairing also always disconnects with UnexpectedReaderState.
         */
        object PairingFailed : State(), ReaderState.Disconnecting {
            override val reason = ReaderDisconnectionReason.UnexpectedReaderState

            override fun toString(): String = "PairingFailed"
        }

        object PairingFinished : State(), ReaderState.Connecting {
            override fun toString(): String = "PairingFinished"
        }

        /**
         * encryption may be null. The state does not check it.
         */
        class VerifyKey(val encryption: ChannelEncryption?) : State(), ReaderState.Connecting {
            override fun toString(): String = "VerifyKey"
        }

        object ResetState : State(), ReaderState.Connecting {
            override fun toString(): String = "ResetState"
        }

        object Unknown : State(), ReaderState.Unknown {
            override fun toString(): String = "Unknown"
        }

        class NotConfigured(override val info: CardReaderInfo) : State(), ReaderState.NotConfigured {
            override fun toString(): String = "NotConfigured"
        }

        class ConfigurationStarting(
            override val info: CardReaderInfo,
            val message: String,
            val configurationContext: ReaderConfigurator.ConfigurationContext
        ) : State(), ReaderConfigurator.State {
            override fun toString(): String = "ConfigurationStarting"
        }

        class ConfigurationStarted(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext
        ) : State(), ReaderConfigurator.State.Started {
            override fun toString(): String = "ConfigurationStarted"
        }

        class ConfigurationBatch(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            override val context: String
        ) : State(), ReaderConfigurator.State.Batch {
            override fun toString(): String = "ConfigurationBatch"
        }

        class ConfigurationResult(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val results: List<ByteArray>,
            override val context: String
        ) : State(), ReaderConfigurator.State.BatchResult {
            override fun toString(): String = "ConfigurationResult"
        }

        /**
         * Store-and-forward is NotSupported unless the caller passes another value.
         */
        class ConfigurationCommunicationFinished(
            override val info: CardReaderInfo,
            override val namedCommands: Map<String, NamedCommand>,
            override val softwareUpdate: ReaderSoftwareUpdate,
            override val pinByPassSupport: PinByPassSupported,
            override val storeAndForwardSupport: StoreAndForwardSupported = StoreAndForwardSupported.NotSupported
        ) : State(), ReaderConfigurator.State.CommunicationFinished {
            override fun toString(): String = "ConfigurationCommunicationFinished"
        }

        /**
         * This does not extend State, only ReaderConfigurator.State, so an "is DatecsReader.State"
         * check never matches it. The same holds for ConfigurationFailed and both
         * FetchUpdateDescriptors states.
         */
        class ConfigurationFailing(
            override val info: CardReaderInfo,
            val error: ReaderConfigurator.Error,
            val message: String
        ) : ReaderConfigurator.State {
            /**
             * toString adds the error name, so failure logs show which configuration error
             * occurred.
             */
            override fun toString(): String = "ConfigurationFailing(${error.name})"
        }

        class ConfigurationFailed(
            override val info: CardReaderInfo,
            override val error: ReaderConfigurator.Error
        ) : ReaderConfigurator.State.Failed {
            override fun toString(): String = "ConfigurationFailed(${error.name})"
        }

        class FetchUpdateDescriptors(
            override val info: CardReaderInfo,
            override val configuration: ReaderConfiguration
        ) : DatecsUpdateDescriptorsFetcher.State.Fetch {
            override fun toString(): String = "FetchUpdateDescriptors"
        }

        class FetchUpdateDescriptorsBatch(
            override val info: CardReaderInfo,
            override val configuration: ReaderConfiguration,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            override val context: String
        ) : DatecsUpdateDescriptorsFetcher.State.Batch {
            override fun toString(): String = "FetchUpdateDescriptorsBatch"
        }
    }

}
