/*
 * Declares the Datecs reader contract and the nested states its state machine moves through:
 * transport attach, pairing, sleep and wake-up, configuration, firmware update, and each step of a
 * card transaction from amount entry to completion or cancellation. Each state also implements one
 * or more shared role interfaces, such as ReaderState, ReaderConfigurator.State,
 * TransactionReaderStates, TransactionAuthorizerState, GratuityManager.State,
 * InstallmentManager.State and RemoveCardState. Generic components can therefore act on a Datecs
 * state by its role without knowing the vendor class. From configuration onward, states pass info,
 * stats, configuration and transaction forward from one step to the next, and batch states hold a
 * list of commands next to the results gathered so far. States override toString so logs show a
 * short label instead of an object hash.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageState
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

/**
 * Adds no members to Reader; it serves as the Datecs-specific reader type and as the namespace
 * that holds State.
 */
internal interface DatecsReader : Reader {

    /**
     * Sealed root of the Datecs states. Nested classes that extend State() are its sealed
     * subtypes. Some nested classes implement only shared interfaces and do not extend State(). An
     * exhaustive when over State does not include those classes, so code reaches them only through
     * the interfaces they implement.
     */
    sealed class State : ReaderState {

        /**
         * As an object it is a single instance compared by identity, so an equality check against
         * Invalid matches only this instance.
         */
        object Invalid : State(), ReaderState.Invalid {
            /**
             * A fixed label keeps logs readable, since an object's default toString would include
             * the class name and a hash.
             */
            override fun toString(): String = "Invalid"
        }

        /**
         * State with no payload that maps to ReaderState.Initial; the first payload-bearing state
         * is NotConfigured, which carries CardReaderInfo.
         */
        object Initial : State(), ReaderState.Initial {
            override fun toString(): String = "Initial"
        }

        /**
         * A data class, so two Disconnecting values are equal when their reasons are equal. The
         * reason defaults to ReaderDisconnectionReason.Initial when the caller passes none.
         */
        data class Disconnecting(
            override val reason: ReaderDisconnectionReason = ReaderDisconnectionReason.Initial
        ) : State(), ReaderState.Disconnecting {
            /**
             * Replaces the generated data-class toString with a shorter label that embeds the
             * reason's own toString after "reason = ".
             */
            override fun toString(): String = "Disconnecting[reason = $reason]"
        }

        /**
         * Reports ReaderState.Disconnecting but is kept separate from Disconnecting so it can
         * carry a nullable Int display status. It is a plain class, so two Resetting instances
         * with the same status do not compare equal.
         */
        class Resetting(val displayTextErrorStatus: Int?) : State(), ReaderState.Disconnecting {
            /**
             * The reason is fixed rather than passed in, so code that reads
             * ReaderState.Disconnecting.reason sees UnexpectedReaderState for every reset,
             * whatever the status code.
             */
            override val reason: ReaderDisconnectionReason = ReaderDisconnectionReason.UnexpectedReaderState

            /**
             * The label leaves out displayTextErrorStatus, so logs do not show the status code;
             * read the field itself when it matters.
             */
            override fun toString(): String = "Resetting"
        }

        /**
         * Terminal counterpart of Disconnecting, with the same default reason and the same
         * data-class equality by reason.
         */
        data class Disconnected(
            override val reason: ReaderDisconnectionReason = ReaderDisconnectionReason.Initial
        ) : State(), ReaderState.Disconnected {
            /**
             * Same label format as Disconnecting, with the reason embedded, so the two phases of a
             * disconnect can be told apart in logs.
             */
            override fun toString(): String = "Disconnected[reason = $reason]"
        }

        /**
         * AttachedToTransport, Connecting, Unauthorized, the pairing steps, VerifyKey and
         * ResetState all report ReaderState.Connecting. Generic code sees them as one connecting
         * phase, while the Datecs machine tracks the finer step.
         */
        object AttachedToTransport : State(), ReaderState.Connecting {
            override fun toString(): String = "AttachedToTransport"
        }

        /**
         * Second Connecting-category singleton; only its concrete type separates it from
         * AttachedToTransport.
         */
        object Connecting : State(), ReaderState.Connecting {
            override fun toString(): String = "Connecting"
        }

        /**
         * FallingInSleep and DeepSleep both report ReaderState.FallingInSleep, so code that goes
         * through that interface cannot tell them apart; only the concrete class distinguishes
         * them.
         */
        object FallingInSleep : State(), ReaderState.FallingInSleep {
            override fun toString(): String = "FallingInSleep"
        }

        /**
         * DeepSleep carries no payload, unlike Sleeping; its role is FallingInSleep, not
         * ReaderState.Sleeping.
         */
        object DeepSleep : State(), ReaderState.FallingInSleep {
            override fun toString(): String = "DeepSleep"
        }

        /**
         * Carries a byte array through the sleep phase. The field is internal, so only code in
         * this module can read it, whereas WakingUp.cnValue is public. The constructor stores the
         * array reference it receives, and the class does not override equality, so array contents
         * are not compared.
         */
        class Sleeping(internal val cnValue: ByteArray) : State(), ReaderState.Sleeping {
            override fun toString(): String = "Sleeping"
        }

        /**
         * Carries its own cnValue while waking and reports ReaderState.WakingUp, the same role as
         * AwaitingAwake.
         */
        class WakingUp(val cnValue: ByteArray) : State(), ReaderState.WakingUp {
            override fun toString(): String = "WakingUp"
        }

        /**
         * Second WakingUp-category state, holding a wakeUpChain byte array. Shared code sees
         * AwaitingAwake and WakingUp as the same role.
         */
        class AwaitingAwake(val wakeUpChain: ByteArray) : State(), ReaderState.WakingUp {
            override fun toString(): String = "AwaitingAwake"
        }

        /**
         * Reported as Connecting, not Invalid, so shared code treats an unauthorized reader as
         * part of the connection sequence rather than as a broken reader.
         */
        object Unauthorized : State(), ReaderState.Connecting {
            override fun toString(): String = "Unauthorized"
        }

        /**
         * Pairing step that holds a key type byte and the key bytes. The array reference is stored
         * as given, so any later change to that array through another reference is visible through
         * this state.
         */
        class PairingStarted(val keyType: Byte, val key: ByteArray) : State(), ReaderState.Connecting {
            override fun toString(): String = "PairingStarted"
        }

        /**
         * Pairing step that carries the confirm bytes; like the other pairing steps, it reports
         * Connecting.
         */
        class ConfirmShared(val confirm: ByteArray) : State(), ReaderState.Connecting {
            override fun toString(): String = "ConfirmShared"
        }

        /**
         * Pairing step that carries only the nonce bytes. Each pairing state keeps just its own
         * payload, so values from PairingStarted or ConfirmShared are not held here.
         */
        class NonceShared(val nonce: ByteArray) : State(), ReaderState.Connecting {
            override fun toString(): String = "NonceShared"
        }

        /**
         * Reports ReaderState.Invalid, the same role as Invalid, so a rejected key sends shared
         * code to the invalid branch rather than the disconnecting one.
         */
        object InvalidKey : State(), ReaderState.Invalid {
            override fun toString(): String = "InvalidKey"
        }

        /**
         * In the check-value group, DisplayingCheckValue, CheckValueConfirmed and
         * CheckValueRejected stay in the Connecting category. CheckValueTimeout switches to
         * Disconnecting.
         */
        object DisplayingCheckValue : State(), ReaderState.Connecting {
            override fun toString(): String = "DisplayingCheckValue"
        }

        /**
         * A confirmed check value still reports Connecting; the Connecting-category steps that
         * follow are PairingFinished and VerifyKey.
         */
        object CheckValueConfirmed : State(), ReaderState.Connecting {
            override fun toString(): String = "CheckValueConfirmed"
        }

        /**
         * A rejection is reported as Connecting, unlike a timeout, so the category alone does not
         * move shared code onto the disconnect path here.
         */
        object CheckValueRejected : State(), ReaderState.Connecting {
            override fun toString(): String = "CheckValueRejected"
        }

        /**
         * A timeout reports Disconnecting with a fixed UnexpectedReaderState reason, so it moves
         * shared code onto the disconnect path.
         */
        object CheckValueTimeout : State(), ReaderState.Disconnecting {
            override val reason = ReaderDisconnectionReason.UnexpectedReaderState

            override fun toString(): String = "CheckValueTimeout"
        }

        /**
         * Pairing failure also reports Disconnecting with UnexpectedReaderState. Resetting and
         * CheckValueTimeout use the same reason, so the reason value alone does not tell these
         * three apart; the concrete class does.
         */
        object PairingFailed : State(), ReaderState.Disconnecting {
            override val reason = ReaderDisconnectionReason.UnexpectedReaderState

            override fun toString(): String = "PairingFailed"
        }

        /**
         * A successful pairing is still reported as Connecting; the first state in this interface
         * that reports ReaderState.NotConfigured is NotConfigured.
         */
        object PairingFinished : State(), ReaderState.Connecting {
            override fun toString(): String = "PairingFinished"
        }

        /**
         * Carries the ChannelEncryption under check and stays in the Connecting category while
         * verification is pending.
         */
        class VerifyKey(val encryption: ChannelEncryption) : State(), ReaderState.Connecting {
            override fun toString(): String = "VerifyKey"
        }

        /**
         * A Connecting-category singleton, separate from the Resetting class, which reports
         * Disconnecting and carries a status code.
         */
        object ResetState : State(), ReaderState.Connecting {
            override fun toString(): String = "ResetState"
        }

        /**
         * Singleton mapped to ReaderState.Unknown, with no payload.
         */
        object Unknown : State(), ReaderState.Unknown {
            override fun toString(): String = "Unknown"
        }

        /**
         * First state that carries CardReaderInfo. From here on, states hand the info object
         * forward, so shared code can read it through the info property at any later step.
         */
        class NotConfigured(override val info: CardReaderInfo) : State(), ReaderState.NotConfigured {
            override fun toString(): String = "NotConfigured"
        }

        /**
         * Start of configuration. It holds a message string and the configurator context.
         * configurationContext is not an override here, so the base ReaderConfigurator.State does
         * not expose it; only the concrete type or ReaderConfigurator.State.Started does.
         */
        class ConfigurationStarting(
            override val info: CardReaderInfo,
            val message: String,
            val configurationContext: ReaderConfigurator.ConfigurationContext
        ) : State(), ReaderConfigurator.State {
            /**
             * The label leaves out the message; log the message field itself when it is needed.
             */
            override fun toString(): String = "ConfigurationStarting"
        }

        /**
         * Configuration has been accepted; from this step on, configurationContext is exposed
         * through ReaderConfigurator.State.Started.
         */
        class ConfigurationStarted(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext
        ) : State(), ReaderConfigurator.State.Started {
            override fun toString(): String = "ConfigurationStarted"
        }

        /**
         * One configuration round. commands and results are separate lists rather than pairs, and
         * context is a free-form string tag. All three are exposed through
         * ReaderConfigurator.State.Batch.
         */
        class ConfigurationBatch(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            override val context: String
        ) : State(), ReaderConfigurator.State.Batch {
            /**
             * The label leaves out list sizes; inspect commands and results directly to see how
             * far a round has progressed.
             */
            override fun toString(): String = "ConfigurationBatch"
        }

        /**
         * Keeps the results and the context tag of a round but drops the command list that
         * ConfigurationBatch held.
         */
        class ConfigurationResult(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val results: List<ByteArray>,
            override val context: String
        ) : State(), ReaderConfigurator.State.BatchResult {
            override fun toString(): String = "ConfigurationResult"
        }

        /**
         * Result of configuration with the reader: the named command map, software update info and
         * PIN-bypass support. Store-and-forward support defaults to NotSupported, so a caller that
         * omits it reports the reader as lacking that feature.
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
         * Does not extend State(), so it is not a sealed subtype and is visible only as
         * ReaderConfigurator.State. It carries the error and a message.
         */
        class ConfigurationFailing(
            override val info: CardReaderInfo,
            val error: ReaderConfigurator.Error,
            val message: String
        ) : ReaderConfigurator.State {
            /**
             * The label is built from error.name; for an error named X the result is
             * ConfigurationFailing(X).
             */
            override fun toString(): String = "ConfigurationFailing(${error.name})"
        }

        /**
         * Final configuration failure, also outside the sealed State hierarchy. Unlike
         * ConfigurationFailing, it drops the message and keeps only the error, which it exposes
         * through ReaderConfigurator.State.Failed.
         */
        class ConfigurationFailed(
            override val info: CardReaderInfo,
            override val error: ReaderConfigurator.Error
        ) : ReaderConfigurator.State.Failed {
            override fun toString(): String = "ConfigurationFailed(${error.name})"
        }

        /**
         * Also outside State(). It starts the update descriptor fetch with the reader info and the
         * finished ReaderConfiguration, and is seen through
         * DatecsUpdateDescriptorsFetcher.State.Fetch.
         */
        class FetchUpdateDescriptors(
            override val info: CardReaderInfo,
            override val configuration: ReaderConfiguration
        ) : DatecsUpdateDescriptorsFetcher.State.Fetch {
            override fun toString(): String = "FetchUpdateDescriptors"
        }

        /**
         * Batch round for the descriptor fetch. It has the same commands, results and context
         * shape as ConfigurationBatch but carries a ReaderConfiguration instead of a configurator
         * context.
         */
        class FetchUpdateDescriptorsBatch(
            override val info: CardReaderInfo,
            override val configuration: ReaderConfiguration,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            override val context: String
        ) : DatecsUpdateDescriptorsFetcher.State.Batch {
            override fun toString(): String = "FetchUpdateDescriptorsBatch"
        }


        /**
         * Outside State() and reported as ReaderState.Configuring. It carries the configuration
         * together with the CardReaderStats gathered up to this step.
         */
        class FetchingBatteryStats(override val info: CardReaderInfo, val configuration: ReaderConfiguration, val stats: CardReaderStats) :
            ReaderState.Configuring {

            override fun toString() = "FetchingBatteryStats"

        }

        /**
         * Same fields and the same Configuring role as FetchingBatteryStats, so only the class
         * type separates the two stat-fetching steps.
         */
        class FetchingCardPresenceStats(
            override val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val stats: CardReaderStats
        ) : ReaderState.Configuring {

            override fun toString() = "FetchingCardPresenceStats"

        }

        /**
         * First state that holds info, stats and configuration together. The transaction-phase
         * states that follow repeat these three fields, so shared interfaces can read them from
         * any step.
         */
        class Configured(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), ReaderState.Configured {

            override fun toString() = "Configured"

        }

        /**
         * Intermediate state when we have confirmed that reader is entering ready state
         */
        class SwitchingToReady(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), ReaderState.Ready {

            /**
             * SwitchingToReady reports ReaderState.Ready but not
             * TransactionReaderStates.ReadyForTransaction, so a check on ReadyForTransaction does
             * not match it. It also holds a message string and an optional ReaderPrompt that Ready
             * does not keep.
             */
            override fun toString() = "SwitchingToReady"
        }

        /**
         * Reader is ready to proceed with payment
         */
        class Ready(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), ReaderState.Ready, TransactionReaderStates.ReadyForTransaction {

            /**
             * Ready is one of the states that implement ReadyForTransaction; the others are
             * WaitingForAmount, UpdateStarted, UpdateBatch, UpdateBatching and UpdateFailed. A
             * check on that interface therefore also matches those update steps.
             */
            override fun toString() = "Ready"
        }

        /**
         * Intermediate state when we have confirmed that reader is waiting for amount
         */
        class SwitchingToWaitingForAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), ReaderState.WaitingForAmount {

            /**
             * Same split as SwitchingToReady: this step reports ReaderState.WaitingForAmount with
             * a message and an optional prompt, but only WaitingForAmount itself implements
             * ReadyForTransaction.
             */
            override fun toString() = "SwitchingToWaitingForAmount"
        }

        /**
         * Reader is waiting for payment amount
         */
        class WaitingForAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), ReaderState.WaitingForAmount, TransactionReaderStates.ReadyForTransaction {

            /**
             * WaitingForAmount carries no amount and no TransactionInfo; it holds only info, stats
             * and configuration, like Ready.
             */
            override fun toString() = "WaitingForAmount"
        }

        /**
         * Intermediate state when we have confirmed that reader is updating
         */
        class SwitchingToUpdating(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), ReaderState.Updating {

            /**
             * Switching step into the update phase. It reports ReaderState.Updating, while the
             * update steps that follow report UpdateReaderStates roles instead.
             */
            override fun toString() = "SwitchingToUpdating"
        }

        /**
         * Opens the update group. UpdateStarted reports UpdateReaderStates.Started and also
         * ReadyForTransaction.
         */
        class UpdateStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction {

            /**
             * Embeds stats.updateStatus in the label, so each update log line shows the status
             * next to the step name; UpdateBatch, UpdateBatching and UpdateFailed do the same.
             */
            override fun toString() = "UpdateStarted [${stats.updateStatus}]"
        }

        /**
         * Same fields and roles as UpdateStarted, with no command; UpdateBatching is the step that
         * adds a command builder.
         */
        class UpdateBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "UpdateBatch [${stats.updateStatus}]"
        }

        /**
         * Holds a ParametrisedCommand.Builder rather than a built command, so the command is still
         * open to completion from this state. The TransactionInfo defaults to null and is present
         * only when a caller passes one.
         */
        class UpdateBatching(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder,
            val transaction: TransactionInfo? = null
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "UpdateBatching [${stats.updateStatus}]"
        }

        /**
         * Keeps the UpdateReaderError and still implements ReadyForTransaction, so a failed update
         * matches that role just as the active update steps do.
         */
        class UpdateFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val error: UpdateReaderError
        ) : State(), UpdateReaderStates.Failed, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "UpdateFailed [${stats.updateStatus}]"
        }

        /**
         * UpdateRebooting, UpdateApplying and UpdateReconnecting report
         * UpdateReaderStates.Rebooting and not ReadyForTransaction, so a ReadyForTransaction check
         * does not match them. Of the three, only UpdateRebooting carries a command builder.
         */
        class UpdateRebooting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder
        ) : State(), UpdateReaderStates.Rebooting {

            /**
             * Unlike the earlier update labels, this label leaves out the update status.
             */
            override fun toString() = "UpdateRebooting"
        }

        /**
         * Rebooting-role step with no command, the same shape as UpdateReconnecting.
         */
        class UpdateApplying(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Rebooting {

            override fun toString() = "UpdateApplying"
        }

        /**
         * Shares the Rebooting role and fields with UpdateApplying; only the class type
         * distinguishes them.
         */
        class UpdateReconnecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Rebooting {

            override fun toString() = "UpdateReconnecting"
        }

        /**
         * First state that exposes a TransactionInfo through
         * TransactionReaderStates.TransactionStarted. The transaction states below keep passing
         * info, stats, configuration and transaction forward.
         */
        class TransactionStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo
        ) : State(), TransactionReaderStates.TransactionStarted {

            override fun toString() = "TransactionStarted"

        }

        /**
         * Implements only the base TransactionReaderStates. It keeps the requested mode and its
         * config list as plain fields until SelectingAccessibilityMode exposes them as overrides.
         */
        class TransactionStoppingToSelectAccessibilityMode(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val mode: AccessibilityModeType,
            val configs: List<AccessibilityModeConfig>
        ) : State(), TransactionReaderStates {
            override fun toString() = "TransactionStoppingToSelectAccessibilityMode"
        }

        /**
         * Exposes mode and configs through TransactionReaderStates.SelectingAccessibilityMode. The
         * list type admits an empty list, and nothing in this class rejects one.
         */
        class SelectingAccessibilityMode(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val mode: AccessibilityModeType,
            override val configs: List<AccessibilityModeConfig>
        ) : State(), TransactionReaderStates.SelectingAccessibilityMode {
            override fun toString() = "SelectingAccessibilityMode"
        }

        /**
         * Outside State() and seen through GratuityManager.State.WaitingForGratuity. It carries
         * the request type, the maximum percentage and whether cents are allowed, plus an optional
         * CroneCommand and an optional TippingEvent that defaults to null.
         */
        class WaitingForGratuity(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val command: CroneCommand?,
            override val tippingEvent: TippingEvent? = null
        ) : GratuityManager.State.WaitingForGratuity {

            override fun toString() = "WaitingForGratuity"
        }


        /**
         * Gratuity value received. It keeps only the optional TippingCompletedEvent and drops the
         * request type and limits that WaitingForGratuity holds.
         */
        class HasGratuityValue(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val tippingCompletedEvent: TippingCompletedEvent? = null
        ) : GratuityManager.State.HasGratuityValue {

            override fun toString(): String = "HasGratuityValue"
        }

        /**
         * Holds the gratuity as a Long with its GratuityStatus. The request type, maxPercentage
         * and allowCents are carried again alongside it, together with an optional completion
         * event.
         */
        class GratuityProvided(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            override val gratuity: Long,
            override val status: GratuityManager.GratuityStatus,
            override val tippingCompletedEvent: TippingCompletedEvent? = null

        ) : GratuityManager.State.GratuityProvided {

            override fun toString(): String = "GratuityProvided"
        }

        /**
         * Keeps the request type and limits but no gratuity value; it is exposed through
         * GratuityManager.State.GratuityTypeNotSupported.
         */
        class GratuityTypeNotSupported(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean
        ) : GratuityManager.State.GratuityTypeNotSupported {

            override fun toString(): String = "GratuityTypeNotSupported"
        }

        /**
         * Carries a TransactionFailureReason as a plain field, so the reason is read from the
         * concrete class. The request fields come through
         * GratuityManager.State.CancelGratuityRequested.
         */
        class CancelGratuityRequested(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val reason: TransactionFailureReason
        ) : GratuityManager.State.CancelGratuityRequested {

            override fun toString(): String = "CancelGratuityRequested"
        }

        /**
         * Implements only the base GratuityManager.State, so code that matches a narrower gratuity
         * role will not pick it up. It carries a reason field like CancelGratuityRequested.
         */
        class CancelingGratuity(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val reason: TransactionFailureReason
        ) : GratuityManager.State {

            override fun toString(): String = "CancelingGratuity"
        }

        /**
         * Outside State(). It exposes the GratuityValueError through
         * GratuityManager.State.ShowingError, without maxPercentage or allowCents.
         */
        class GratuityErrorMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val error: GratuityValueError
        ) : GratuityManager.State.ShowingError {

            override fun toString(): String {
                // As a when expression it must be exhaustive, so it compiles only while the
                // TooHigh and TooLow branches cover every GratuityValueError; a new subtype needs
                // a branch here.
                val error = when (error) {
                    is GratuityValueError.TooHigh -> "TooHigh"
                    is GratuityValueError.TooLow -> "TooLow"
                }
                // For a TooLow error the result is GratuityErrorMessageShown[TooLow]; for TooHigh
                // it is GratuityErrorMessageShown[TooHigh].
                return "GratuityErrorMessageShown[$error]"
            }
        }

        /**
         * Pairs a gratuity error with the message string, an optional failure reason and an
         * optional prompt, both defaulting to null. It implements both GratuityManager.State and
         * RequestingGratuity.GratuityValueInvalid, so either role matches it.
         */
        class ShowingGratuityErrorMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            override val error: GratuityValueError,
            val message: String,
            val failure: TransactionFailureReason? = null,
            val readerPrompt: ReaderPrompt? = null
        ) : GratuityManager.State,
            TransactionReaderStates.RequestingGratuity.GratuityValueInvalid {

            override fun toString(): String = "ShowingGratuityErrorMessage"
        }

        /**
         * Same fields as ShowingGratuityErrorMessage plus an optional CroneCommand. It reports
         * RequestingGratuity.TippingAmountError instead of GratuityValueInvalid.
         */
        class ShowingTippingAmountError(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            override val error: GratuityValueError,
            val message: String,
            val failure: TransactionFailureReason? = null,
            val command: CroneCommand?,
            val readerPrompt: ReaderPrompt? = null
        ) : GratuityManager.State, TransactionReaderStates.RequestingGratuity.TippingAmountError {

            override fun toString(): String = "ShowingTippingAmountError"
        }

        /**
         * Receives a tipping error as an optional TippingEventTagError and an optional
         * TippingEventTagStyle, both defaulting to null; the command is nullable and has no
         * default.
         */
        class TippingAmountErrorReceived(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val command: CroneCommand?,
            override val error: TippingEventTagError? = null,
            override val style: TippingEventTagStyle? = null
        ) : GratuityManager.State.TippingAmountErrorReceived {

            override fun toString(): String = "TippingAmountErrorReceived"
        }

    /**
     * Still nested in State and extending it, though indented less than its neighbours. It carries
     * a TransactionPaymentMessagesManager message type together with descriptor byte arrays and a
     * context string.
     */
    class TransactionMessageFromReader(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val message: TransactionPaymentMessagesManager.MessageType,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionPaymentMessagesManager.State.MessageFromReader {
      /**
       * The label includes the message type, for example TransactionMessageFromReader[X], where X
       * is the message's toString.
       */
      override fun toString() = "TransactionMessageFromReader[$message]"
    }

    /**
     * Holds the CroneCommand for app selection together with the descriptors and context. It is
     * reported only as the base TransactionsInitializer.State.
     */
    class SelectingPaymentApp(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val command: CroneCommand,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State {
      override fun toString() = "SelectingPaymentApp"
    }

    /**
     * Initializing step that holds a command, the descriptors, the context and an optional
     * TransactionFailureReason that defaults to null.
     */
    class TransactionInitializing(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String,
        val command: CroneCommand,
        val scheduledFailure: TransactionFailureReason? = null
    ) : State(), TransactionsInitializer.State.Initializing {
      override fun toString() = "TransactionInitializing"
    }

    /**
     * Reports TransactionsInitializer.State.Initialized, the same role as TransactionInitialized,
     * and has the same descriptors and context fields.
     */
    class PaymentAppSelected(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State.Initialized {
      override fun toString() = "SelectingExtApplication"
    }

    /**
     * Initialization is finished; it keeps descriptors and context but no command.
     */
    class TransactionInitialized(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State.Initialized {
      override fun toString() = "TransactionInitialized"
    }

    /**
     * Same fields and the same Initializing role as TransactionInitializing, so code that checks
     * only the interface treats the two alike.
     */
    class TransactionFetchingCardState(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val descriptors: List<ByteArray>,
        val context: String,
        val command: CroneCommand,
        val scheduledFailure: TransactionFailureReason? = null
    ) : State(), TransactionsInitializer.State.Initializing {
      override fun toString() = "TransactionInitializing"
    }

    /**
     * Exposes the descriptors as an override through TransactionReaderStates.HasDescriptors and
     * drops the context string that the initializer states carry.
     */
    class HasDescriptors(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val descriptors: List<ByteArray>
    ) : State(), TransactionReaderStates.HasDescriptors {
      override fun toString() = "HasDescriptors"
    }

    /**
     * Holds the TransactionFailureReason for a stopped descriptor fetch and is reported through
     * DatecsDescriptorsFetcherStates.
     */
    class FetchDescriptorsCanceled(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val reason: TransactionFailureReason
    ) : State(), DatecsDescriptorsFetcherStates {
      override fun toString() = "FetchDescriptorsBatch"
    }

    /**
     * Descriptor fetch round with commands and results lists but without the context tag that the
     * configuration batches carry.
     */
    class FetchDescriptorsBatch(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val commands: List<ParametrisedCommand>,
        override val results: List<ByteArray>
    ) : State(), DatecsDescriptorsFetcherStates.Batch {
      override fun toString() = "FetchDescriptorsBatch"
    }

    /**
     * Outside State(). It holds only the four shared fields and is reported as
     * TransactionReaderStates.HasFinalAmount.
     */
    class HasFinalAmount(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo
    ) : TransactionReaderStates.HasFinalAmount {
      override fun toString() = "HasFinalAmount"
    }

    /**
     * Outside State(). It offers the installment option list through
     * InstallmentManager.State.WaitingForInstallment.
     */
    class WaitingForInstallment(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val options: List<InstallmentOption>
    ) : InstallmentManager.State.WaitingForInstallment {
      override fun toString() = "WaitingForInstallment"
    }

    /**
     * Holds the one chosen InstallmentOption, exposed through
     * InstallmentManager.State.InstallmentSelected.
     */
    class InstallmentSelected(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val option: InstallmentOption
    ) : InstallmentManager.State.InstallmentSelected {
      override fun toString() = "InstallmentSelected"
    }

    /**
     * Lists the CardPaymentApp choices exposed through SelectExtApp and keeps the descriptors and
     * context next to them.
     */
    class SelectPaymentApp(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        override val apps: List<CardPaymentApp>,
        val descriptors: List<ByteArray>,
        val context: String
    ) : State(), TransactionsInitializer.State.SelectExtApp {
      /**
       * Joins each app's toString with commas and no spaces: apps A and B give
       * SelectPaymentApp[A,B], and an empty list gives SelectPaymentApp[].
       */
      override fun toString() = "SelectPaymentApp[${apps.joinToString(",")}]"
    }

    /**
     * Outside State(). It carries the options, a message and an optional prompt. The failure
     * reason has no default, so every caller must pass it, even as null.
     */
    class ShowingWaitingForInstallmentMessage(
        override val info: CardReaderInfo,
        override val stats: CardReaderStats,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
        val options: List<InstallmentOption>,
        val message: String,
        val failure: TransactionFailureReason?,
        val readerPrompt: ReaderPrompt? = null
    ) : TransactionReaderStates {
      override fun toString() = "ShowingWaitingForInstallmentMessage"
    }


        /**
         * Records the reader's confirmation with the payment method, the raw response byte arrays,
         * the descriptors and the context, all exposed through
         * DatecsTransactionsInitializer.State.TransactionConfirmed.
         */
        class TransactionConfirmedByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            override val method: PaymentMethod,
            override val response: List<ByteArray>,
            override val context: String
        ) : State(), DatecsTransactionsInitializer.State.TransactionConfirmed {
            override fun toString() = "TransactionConfirmedByReader"
        }

        /**
         * Same fields as TransactionConfirmedByReader but reported through TransactionCanceled, so
         * only the type tells a confirmation from a cancellation.
         */
        class TransactionCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            override val method: PaymentMethod,
            override val response: List<ByteArray>,
            override val context: String
        ) : State(), DatecsTransactionsInitializer.State.TransactionCanceled {
            override fun toString() = "TransactionCanceledByReader"
        }

        /**
         * Keeps only the four shared fields; no reason or response comes with this failure.
         */
        class TransactionInitializationFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo
        ) : State(), TransactionsInitializer.State.InitializationFailed {
            override fun toString() = "TransactionInitializationFailed"
        }

        /**
         * The reader is waiting for pin input
         */
        class PinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.PinEntrance {
            /**
             * PinEntrance exposes the digit count through TransactionReaderStates.PinEntrance and
             * keeps the descriptors and context as plain fields.
             */
            override fun toString() = "PinEntrance"
        }

        /**
         * Carries a lastAttempt flag exposed through TransactionReaderStates.WrongPin, plus the
         * descriptors and context.
         */
        class WrongPinEntered(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val lastAttempt: Boolean,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.WrongPin {
            override fun toString() = "WrongPinEntered"
        }

        /**
         * Online PIN step. It carries the TransactionConfig and optional cached order data instead
         * of descriptors, which is what separates it from PinEntrance.
         */
        class OnlinePinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
            val cachedOrderApiData: CachedOrderApiData? = null
        ) : State(), TransactionReaderStates.OnlinePinEntrance {
            override fun toString() = "OnlinePinEntrance"
        }

        /**
         * PinEntranceCanceledByApp and PinEntranceCanceledByReader reuse the PinEntrance role, so
         * code that matches that role also matches these cancellations; only the class tells them
         * apart.
         */
        class PinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.PinEntrance {
            override fun toString() = "PinEntranceCanceledByApp"
        }

        /**
         * Online counterpart of the app cancellation. It keeps the config but has no cached order
         * data field.
         */
        class OnlinePinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates.OnlinePinEntrance {
            override fun toString() = "OnlinePinEntranceCanceledByApp"
        }

        /**
         * Reader-side cancellation with the same fields as PinEntranceCanceledByApp.
         */
        class PinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String
        ) : State(), TransactionReaderStates.PinEntrance {
            override fun toString() = "PinEntranceCanceledByReader"
        }

        /**
         * Online reader cancellation; it reuses the OnlinePinEntrance role, as
         * OnlinePinEntranceCanceledByApp does.
         */
        class OnlinePinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates.OnlinePinEntrance {
            override fun toString() = "OnlinePinEntranceCanceledByReader"
        }

        /**
         * Authorization input: the config and raw response, optional cached order data, and
         * isTxStopped, which defaults to false.
         */
        class TransactionAuthRequired(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>,
            override val cachedOrderApiData: CachedOrderApiData? = null,
            val isTxStopped: Boolean = false
        ) : State(), TransactionAuthorizerState.Required {
            override fun toString() = "TransactionAuthRequired"
        }

        /**
         * Fast contactless request sent. Both isDetachedFromReader and isTxStopped default to
         * false when a caller leaves them out.
         */
        class TransactionAuthFastContactlessRequestSent(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val isDetachedFromReader: Boolean = false,
            val isTxStopped: Boolean = false
        ) : State(), TransactionAuthorizerState.FastContactlessRequestSent {
            override fun toString() = "TransactionAuthFastContactlessRequestSent"
        }

        /**
         * Holds a CroneCommand event and is reported only as the base TransactionAuthorizerState.
         */
        class TransactionAuthCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val event: CroneCommand,
        ) :
            State(), TransactionAuthorizerState {
            override fun toString() = "TransactionAuthCanceled"
        }


        /**
         * Authorization batch with commands, results, CroneCommand events, optional approved and
         * declined payloads, and optional cached data. isDetachedFromReader defaults to false.
         */
        class TransactionAuthBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            val events: List<CroneCommand>,
            override val approvedPayload: TransactionApprovedPayload? = null,
            override val declinedPayload: TransactionDeclinedPayload? = null,
            override val cachedOrderApiData: CachedOrderApiData? = null,
            val isDetachedFromReader: Boolean = false,
        ) : State(), TransactionAuthorizerState.Batch {
            override fun toString(): String = "TransactionAuthBatch"
        }

        /**
         * Holds much the same data as TransactionAuthBatch, but as plain fields under the base
         * TransactionAuthorizerState, so code that uses the Batch role cannot read them through
         * the interface.
         */
        class TransactionAuthBatchStandby(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionAuthorizerState {
            override fun toString(): String = "TransactionAuthBatchStandby"
        }

        /**
         * Standby data plus a ParametrisedCommand.Builder, still under the base authorizer
         * interface.
         */
        class TransactionAuthBatchWaiting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val command: ParametrisedCommand.Builder,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionAuthorizerState {
            override fun toString(): String = "TransactionAuthBatchWaiting"
        }

        /**
         * Keeps only the payloads and the cached order data; commands, results and events are
         * dropped at this step.
         */
        class TransactionAuthBatchDone(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload? = null,
            override val declinedPayload: TransactionDeclinedPayload? = null,
            override val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionAuthorizerState.BatchDone {
            override fun toString(): String = "TransactionAuthBatchDone"
        }

        /**
         * Declined result on hold, with a non-null declinedPayload and a required
         * isDetachedFromReader flag.
         */
        class TransactionAuthFastContactlessDeclinedOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclinedOnHold {
            override fun toString(): String = "TransactionAuthFastContactlessDeclinedOnHold"
        }

        /**
         * Carries exactly the same fields as the on-hold decline; only the interface role differs.
         */
        class TransactionAuthFastContactlessDeclined(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclined {
            override fun toString(): String = "TransactionAuthFastContactlessDeclined"
        }

        /**
         * On-hold approval, mirroring the decline pair with a non-null approvedPayload.
         */
        class TransactionAuthFastContactlessApproveOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproveOnHold {
            override fun toString(): String = "TransactionAuthFastContactlessApproveOnHold"
        }

        /**
         * Final approval, with the same fields as TransactionAuthFastContactlessApproveOnHold.
         */
        class TransactionAuthFastContactlessApproved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproved {
            override fun toString(): String = "TransactionAuthFastContactlessApproved"
        }


        /**
         * On Fast Contactless finish transaction command failed.
         */
        class TransactionAuthFcFinishTxFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
        ) : State(), TransactionAuthorizerState.FastContactlessFinishTxFailed {
            /**
             * Keeps the approved payload, so the approval data is still at hand after the finish
             * command fails.
             */
            override fun toString() = "TransactionAuthFastContactlessCommandFailed"
        }

        /**
         * On Fast Contactless display approved message command failed.
         */
        class TransactionAuthFcDisplayApprovedMessageFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
        ) : State(), TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed {
            /**
             * Same shape as TransactionAuthFcFinishTxFailed: the approved payload is kept when the
             * approved-message display fails.
             */
            override fun toString() = "TransactionAuthFcDisplayApprovedMessageFailed"
        }

        // region Offline actions

        /**
         * Finishing offline auth
         */
        class TransactionAuthOfflineAuthFinishing(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineAuthFinishing {
            /**
             * The offline states pass the onlineAuthEvent byte arrays from step to step unchanged
             * alongside the config.
             */
            override fun toString() = "TransactionAuthOfflineAuthFinishing"
        }

        /**
         * Offline auth finished
         */
        class TransactionAuthOfflineAuthFinished(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineAuthFinished {
            /**
             * Same fields as the finishing step, exposed through the OfflineAuthFinished role.
             */
            override fun toString() = "TransactionAuthOfflineAuthFinished"
        }

        /**
         * Offline transaction completed
         */
        class TransactionOfflineTxCompleted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineTxCompleted {
            /**
             * Same fields again, exposed through OfflineTxCompleted.
             */
            override fun toString() = "TransactionOfflineTxCompleted"
        }

        /**
         * Parsed receipt data from online authorization event
         */
        class TransactionAuthParseOnlineAuthEventDone(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
            override val result: OfflineReceiptData,
        ) : State(), TransactionAuthorizerState.OfflineParseOnlineAuthEventDone {
            /**
             * Adds the OfflineReceiptData parsed from the authorization event and keeps the raw
             * onlineAuthEvent arrays next to it.
             */
            override fun toString() = "TransactionAuthParseOnlineAuthEventDone"
        }

        /**
         * Failure counterpart of TransactionOfflineTxCompleted; the raw events stay available.
         */
        class TransactionAuthOfflineTxCompleteFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineTxCompleteFailed {
            override fun toString() = "TransactionAuthOfflineTxCompleteFailed"
        }

        // endregion

        // region Tx validation state

        /**
         * Card data is being validated.
         */
        class TransactionValidating internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>,
            override val isDetachedFromReader: Boolean,
            override val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionValidatorState.Validating {
            /**
             * Validation input: the raw response and a required detached flag, with cached order
             * data defaulting to null.
             */
            override fun toString() = "TransactionValidating"
        }

        /**
         * Card data has been validated.
         */
        class TransactionValidated internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
            override val cachedOrderApiData: CachedOrderApiData? = null,
        ) : State(), TransactionValidatorState.Validated {
            /**
             * Replaces the raw response with the TransactionApprovedPayload and keeps the detached
             * flag and the cached data.
             */
            override fun toString() = "TransactionValidated"
        }

        // endregion

        // region Tx approval state

        /**
         * Transaction is approved.
         */
        class TransactionApproved internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
            val isFastContactlessTx: Boolean = false,
        ) : State(), TransactionReaderStates.Approved {
            /**
             * Adds isFastContactlessTx, which defaults to false, next to the payload and the
             * detached flag.
             */
            override fun toString() = "TransactionApproved"
        }

        /**
         * transactionConfig is nullable and defaults to null, so a decline can be built without a
         * config. showFailureMessage defaults to true.
         */
        class TransactionDeclined internal constructor(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig? = null,
            override val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : State(), TransactionReaderStates.Declined {
            /**
             * The label embeds the reason's toString, for example TransactionDeclined(R) for
             * reason R.
             */
            override fun toString() = "TransactionDeclined($reason)"
        }

        // endregion

        class SignatureCollecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), TransactionSignatureCollectorState.Collecting {
            /**
             * SignatureCollecting carries the merchant info and payload with a message and an
             * optional prompt, exposed through TransactionSignatureCollectorState.Collecting.
             */
            override fun toString(): String = "SignatureCollecting"
        }

        /**
         * Adds the Signature and a required detached flag; the message and prompt are not carried
         * forward.
         */
        class SignatureCollected(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload,
            override val signature: Signature,
            override val isDetachedFromReader: Boolean
        ) : State(), TransactionSignatureCollectorState.Collected {
            override fun toString(): String = "SignatureCollected"
        }

        /**
         * Has the same fields as SignatureCollecting minus the message and prompt, and no
         * signature.
         */
        class SignatureCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload
        ) : State(), TransactionSignatureCollectorState.Canceled {
            override fun toString(): String = "SignatureCanceled"
        }

        /**
         * Start of the remove-card checks; it carries the approved payload forward.
         */
        class WaitingCardStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), RemoveCardState.WaitingCardStatus {
            override fun toString(): String = "WaitingCardStatus"
        }

        /**
         * Reported through RemoveCardState.CardStatus, with the same fields as WaitingCardStatus.
         */
        class CardPresentStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), RemoveCardState.CardStatus {
            override fun toString(): String = "CardPresentStatus"
        }

        /**
         * Holds the ShowRemoveCardMessage command and reports TransactionReaderStates.RemoveCard.
         */
        class ShowingRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), TransactionReaderStates.RemoveCard {
            override fun toString(): String = "ShowingRemoveCardApprovedWithTip"
        }

        /**
         * Same command and fields, now exposed through
         * RemoveCardState.ShownRemoveCardApprovedWithTip.
         */
        class ShownRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : State(), RemoveCardState.ShownRemoveCardApprovedWithTip {
            override fun toString(): String = "ShownRemoveCardApprovedWithTip"
        }

        /**
         * Holds the command for the plain remove-card message, the same RemoveCard role as the
         * with-tip variant.
         */
        class ShowingRemoveCardMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : State(), TransactionReaderStates.RemoveCard {
            override fun toString(): String = "ShowingRemoveCardMessage"
        }

        /**
         * Drops the command once the message is shown.
         */
        class RemoveCardMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), RemoveCardState.RemoveCardMessageShown {
            override fun toString(): String = "RemoveCardMessageShown"
        }

        /**
         * Card removal confirmed; it keeps the payload and config for the steps that follow.
         */
        class CardIsRemoved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), RemoveCardState.CardIsRemoved {
            override fun toString(): String = "CardIsRemoved"
        }

        /**
         * Plain fields under the base TransactionReaderStates. isFastContactlessTx defaults to
         * false and the prompt to null.
         */
        class DisplayApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
            val isFastContactlessTx: Boolean = false
        ) : State(), TransactionReaderStates {
            override fun toString(): String = "DisplayApprovedMessage"
        }

        /**
         * Exposes the config and payload as overrides through
         * TransactionApprovedMessageState.ShowingApprovedMessage.
         */
        class ShowingApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(), TransactionApprovedMessageState.ShowingApprovedMessage {
            override fun toString(): String = "ShowingApprovedMessage"
        }


        /**
         * Same fields, exposed through ApprovedMessageShown.
         */
        class ApprovedMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(),
            TransactionApprovedMessageState.ApprovedMessageShown {
            override fun toString() = "ApprovedMessageShown"
        }

        /**
         * Plain fields under the base interface, holding a message and an optional prompt.
         */
        class ShowingThankYouMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "ShowingThankYouMessage"
        }

        /**
         * Exposes the config and payload through ThankYouMessageState.ThankYouMessageShown and
         * drops the message.
         */
        class ThankYouMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(),
            ThankYouMessageState.ThankYouMessageShown {
            override fun toString() = "ThankYouMessageShown"
        }

        /**
         * Reports TransactionReaderStates.Failing with a reason, a message and an optional prompt.
         */
        class ShowingPaymentCanceledMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(),
            TransactionReaderStates.Failing {
            override fun toString() = "ShowingPaymentCanceledMessage"
        }

        /**
         * Keeps only the reason once the canceled message is shown.
         */
        class PaymentCanceledMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason
        ) : State(),
            PaymentCanceledMessageState.PaymentCanceledMessageShown {
            override fun toString() = "PaymentCanceledMessageShown"
        }

        /**
         * Reports TransactionReaderStates.Completing and holds the approved payload.
         */
        class TransactionCompletedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload
        ) : State(),
            TransactionReaderStates.Completing {
            override fun toString() = "TransactionCompletedDetachedFromReader"
        }

        /**
         * Reports TransactionReaderStates.Declined, the same role as TransactionDeclined.
         */
        class TransactionFailedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val reason: TransactionFailureReason,
        ) : State(),
            TransactionReaderStates.Declined {
            override fun toString() = "TransactionFailedDetachedFromReader"
        }

        /**
         * Keeps only the four shared fields and reports TransactionReaderStates.Completed.
         */
        class TransactionCompleted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo
        ) : State(),
            TransactionReaderStates.Completed {
            override fun toString() = "TransactionCompleted"
        }

        /**
         * showFailureMessage has no default here, unlike TransactionCancelingNoUI. completeEvent
         * and transactionConfig default to null.
         */
        class TransactionCanceling(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val completeEvent: CroneCommand? = null,
            val transactionConfig: TransactionConfig? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "TransactionCanceling"
        }

        /**
         * Same fields as TransactionCanceling, but showFailureMessage defaults to true.
         */
        class TransactionCancelingNoUI(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
            val completeEvent: CroneCommand? = null,
            val transactionConfig: TransactionConfig? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "TransactionCancelingNoUI"
        }

        /**
         * Drops completeEvent; showFailureMessage must be passed explicitly.
         */
        class TransactionCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val transactionConfig: TransactionConfig? = null,
        ) : State(),
            TransactionReaderStates {
            override fun toString() = "TransactionCanceled"
        }
    }
}
