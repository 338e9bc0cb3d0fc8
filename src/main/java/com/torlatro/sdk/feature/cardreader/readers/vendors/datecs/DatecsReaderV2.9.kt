package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reader state machine over one or two byte transports. transport2 may be null, so only transport1
 * is always present.
 */
internal class DatecsReaderV2(
    private val uuid: Uuid,
    feature: InputFeature,
    deviceInfo: ReaderDeviceInfo,
    private val context: Context,
    private val configurations: DeviceConfigurations,
    private val imageProvider: IDatecsImageProvider,
    private val printToSdk: Boolean,
    private val encryptionProvider: IDatecsEncryptionProvider,
    private val dispatcher: CoroutineDispatcher,
    private val timeouts: DatecsSdkReaderTimeouts,
    private val features: Set<SdkFeatureFlag<*>>,
    private val metrics: Metrics,
    private val sleep: () -> Unit,
    private val wakeup: () -> Unit,
    private val updateConfiguration: (
        desiredConfig: Array<out ApplicationConfig>,
        targetConfig: TargetConfig
    ) -> Unit,
    private val applicationCompatibility: ApplicationCompatibility,
    private val armWorld: ArmWorld,
    private val transport1: ByteTransport,
    private val transport2: ByteTransport?,
    private val logger: Logger = Logger[DatecsReader::class],
    private val interimStats: InterimStats = InterimStats(),
) : DatecsReader, MultiTransportReader {

    /**
     * Starts on transport1's type.
     */
    override val activeTransportType = MutableStateFlow(transport1.transportType)
    var previousActiveTransportType: TransportType? = null

    /**
     * Extends AssertionError, an Error rather than an Exception, so a catch on Exception does not
     * stop it.
     */
    internal class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    // Dispatches each action to the reducer for its type and returns the next state.
    internal fun reduce(current: ReaderState, action: Action): ReaderState =
        when (action) {
            is Action.Connect -> reduce(current, action)
            is Action.Disconnect -> reduce(current, action)
            is Action.DisconnectTransport -> reduce(current, action)
            is Action.Connected -> reduce(current, action)
            is Action.AwaitingRx -> reduce(current, action)
            is Action.Request -> reduce(current, action)
            is Action.Response -> reduce(current, action)
            is Action.SetEncryption -> reduce(current, action)
            is Action.SetKeyIsInvalid -> reduce(current, action)
            is Action.CommandTimeout -> reduce(current, action)
            is Action.CommandNotSent -> reduce(current, action)
            is Action.ConfigurationStart -> reduce(current, action)
            is Action.ConfigurationBatch -> reduce(current, action)
            is Action.ConfigurationBatchResult -> reduce(current, action)
            is Action.FinishConfigurationCommand -> reduce(current, action)
            is Action.ConfigurationFailed -> reduce(current, action)
            is Action.ConfigurationDone -> reduce(current, action)
            is Action.SetNotConfiguredState -> reduce(current, action)
            is Action.UpdateDescriptorsBatch -> reduce(current, action)
            is Action.UpdateDescriptorsDone -> reduce(current, action)
            is Action.UpdateDescriptorsFailed -> reduce(current, action)
            is Action.StartTransaction -> reduce(current, action)
            is Action.TransactionApproved -> reduce(current, action)
            is Action.DescriptorFetcherBatch -> reduce(current, action)
            is Action.DescriptorFetcherFailed -> reduce(current, action)
            is Action.SetHasDescriptors -> reduce(current, action)
            is Action.RequestGratuity -> reduce(current, action)
            is Action.CancelGratuity -> reduce(current, action)
            is Action.FailGratuity -> reduce(current, action)
            is Action.SetGratuityValue -> reduce(current, action)
            is Action.ShowGratuityErrorMessage -> reduce(current, action)
            is Action.FailInstallment -> reduce(current, action)
            is Action.WaitForInstallment -> reduce(current, action)
            is Action.SelectInstallment -> reduce(current, action)
            is Action.SetFinalAmount -> reduce(current, action)
            is Action.InitTransaction -> reduce(current, action)
            is Action.RequestAuth -> reduce(current, action)
            is Action.RequestValidation -> reduce(current, action)
            is Action.InitTransactionFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
            is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFailed -> reduce(current, action)
            is Action.WakeUp -> reduce(current, action)
            is Action.SendWakeupChain -> reduce(current, action)
            is Action.TransactionAuthorizerBatch -> reduce(current, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
            is Action.GetCardStatus -> reduce(current, action)
            is Action.ShowRemoveCardMessage -> reduce(current, action)
            is Action.SetTransactionValidated -> reduce(current, action)
            is Action.TransactionValidationRestart -> reduce(current, action)
            is Action.SetValidationFailed -> reduce(current, action)
            is Action.RemoveCard -> reduce(current, action)
            is Action.TransactionRequireSignature -> reduce(current, action)
            is Action.TransactionSignatureCollected -> reduce(current, action)
            is Action.TransactionSignatureFailed -> reduce(current, action)
            is Action.ShowApprovedMessage -> reduce(current, action)
            is Action.SetApprovedMessageShown -> reduce(current, action)
            is Action.ShowPaymentCanceledMessage -> reduce(current, action)
            is Action.ShowThankYouMessage -> reduce(current, action)
            is Action.CompleteTransaction -> reduce(current, action)
            is Action.CancelTransaction -> reduce(current, action)
            is Action.SetReady -> reduce(current, action)
            is Action.SetWaitingForAmount -> reduce(current, action)
            is Action.StopTransaction -> reduce(current, action)
            is Action.CheckSleep -> reduce(current, action)
            is Action.SetUpdating -> reduce(current, action)
            is Action.UpdateSetInProgress -> reduce(current, action)
            is Action.UpdateRunCommand -> reduce(current, action)
            is Action.UpdateSetFailed -> reduce(current, action)
            is Action.UpdateSetBatch -> reduce(current, action)
            is Action.UpdateSetRebooting -> reduce(current, action)
            is Action.UpdateRestart -> reduce(current, action)
            is Action.UpdateReconnect -> reduce(current, action)
            is Action.UpdateRebootTimeout -> reduce(current, action)
            is Action.UpdateTransaction -> reduce(current, action)
        }

    /**
     * Only DeepSleep reacts, moving to Connecting so the link is re-established. Every other state
     * is returned unchanged, so repeated checks are harmless.
     */
    private fun reduce(
        current: ReaderState,
        sleep: Action.CheckSleep,
    ): ReaderState =
        if (current is DatecsReader.State.DeepSleep) DatecsReader.State.Connecting else current

    /**
     * Initial, Disconnecting and Disconnected are kept as they are. A second Disconnect therefore
     * never restarts disconnection or replaces the first reason.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnecting || current is ReaderState.Disconnected) current else DatecsReader.State.Disconnecting(
            disconnect.reason
        )

    /**
     * Throws for any connected state. When not connected, it returns the state unchanged, so the
     * stray response is dropped.
     */
    private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState =
        if (current.isConnected()) throw UnexpectedResponseForState(current, response) else current

    /**
     * Losing the transport does not always end the session. Rebooting goes to UpdateApplying,
     * since an update reboot drops the link. AttachedToTransport goes back to Connecting, and
     * FallingInSleep becomes DeepSleep. Validating, Validated and SignatureCollected keep their
     * data with the final flag set to true. An approved transaction becomes completed-detached.
     * Any other state ends in Disconnected with the transport's reason.
     */
    private fun reduce(current: ReaderState, transport: Action.DisconnectTransport): ReaderState =
        when (current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
                current.info,
                current.stats,
                current.configuration
            )

            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep

            is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.response,
                true
            )

            is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                true
            )

            is DatecsReader.State.TransactionAuthBatchWaiting -> when {
                // An approval was already received, so the outcome moves to the finish-failed
                // state with that payload kept. Without a payload there is nothing to finish, and
                // the state ends as Disconnected.
                current.approvedPayload != null -> DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload
                )

                else -> DatecsReader.State.Disconnected(transport.reason)
            }

            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFcFinishTxFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.approvedPayload
            )

            is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
                current.signature,
                true
            )

            is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            else -> DatecsReader.State.Disconnected(transport.reason)
        }

    /**
     * In standby no command is pending, so every response is appended to events. The command
     * argument is not read.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response
    )

    /**
     * A response counts as the reply to the pending command only when their sequence numbers
     * match. Anything else is treated as an unsolicited event.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return when {
            // A matching reply has its raw data appended to results, and the batch moves on. If
            // command is null, the sequences never match, and the response is kept as an event.
            command?.sequence == response.sequence -> DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results + response.rawData(),
                current.events,
                current.approvedPayload,
                current.declinedPayload
            )

            else -> DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events + response,
                current.command,
                current.approvedPayload,
                current.declinedPayload
            )
        }
    }

    /**
     * Connected only leads to Unauthorized from states that were waiting for a link. Any other
     * state ignores it, so a late or duplicate Connected changes nothing.
     */
    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState =
        when {
            current == DatecsReader.State.Connecting -> DatecsReader.State.Unauthorized
            current is DatecsReader.State.Sleeping -> DatecsReader.State.Unauthorized
            current is DatecsReader.State.AwaitingAwake -> DatecsReader.State.Unauthorized
            current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
            else -> current
        }

    /**
     * WakingUp and Rebooting already expect the link to go quiet, so they stay as they are.
     * Connecting becomes Sleeping and keeps rx.cnData. Any other state becomes FallingInSleep,
     * which a following DisconnectTransport turns into DeepSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState =
        when {
            current is ReaderState.WakingUp -> current
            current is UpdateReaderStates.Rebooting -> current
            current is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(rx.cnData)
            else -> DatecsReader.State.FallingInSleep
        }
}
