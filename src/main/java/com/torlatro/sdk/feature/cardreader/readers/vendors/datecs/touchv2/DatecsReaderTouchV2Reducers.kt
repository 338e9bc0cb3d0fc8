/*
 * Computes the Datecs touch reader's next ReaderState from the current state and an Action. The
 * public reduce sends each Action subtype to a private reduce overload or to a ReaderState.reduce
 * extension. Action.Response is split again. Batch states match replies to their request by
 * sequence number, and every other state goes to an on* handler chosen by the reader's command
 * code. States are rebuilt as new objects with info, stats and configuration copied forward, and
 * an action that arrives in the wrong state usually goes to throwIfConnected. Sending commands and
 * drawing from the reader's sequence counter are the only side effects, and the counter is shared
 * with the reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.supportsCancelTxNoUI
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PinAttemptInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toExtAppsList
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPinAttemptInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Failing
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates.Rebooting
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.AttachedToTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CancelGratuityRequested
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationCommunicationFinished
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailing
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationResult
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Connecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchingBatteryStats
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityErrorMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Invalid
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.NotConfigured
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Ready
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.SignatureCollected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidating
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateApplying
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatching
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.io.IOException
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.toOfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates

// Reducer functions that turn a reader state and an incoming event (card presence, card status,
// charge state, configuration response, CVM request, device info) into the next reader state.
internal class DatecsReaderTouchV2Reducers(
    private val reader: DatecsReaderTouchV2
) {

    /**
     * Used for debug messages only: dropped requests in doSendIfInState, invalid replies and
     * unknown command codes in the Response reducer.
     */
    private val logger = Log.DatecsReaderTouchV2

    /**
     * Picks the cancel state from the reader's own info. When supportsCancelTxNoUI holds, the
     * result is TransactionCancelingNoUI, which only onTransactionCanceledNoUI (code 1034)
     * resolves. Otherwise it is TransactionCanceling, which only onTransactionCanceled (code 1027)
     * resolves. Both start with showFailureMessage false and no stored completion reply.
     * onTransactionCompleted fills that reply in if code 1154 arrives first. The CancelTransaction
     * reducer uses this for the in-flight states from TransactionInitialized to
     * PaymentAppSelected.
     */
    private fun cancelTransaction(
        current: TransactionReaderStates,
        action: Action.CancelTransaction
    ): ReaderState = if (current.info.supportsCancelTxNoUI()) {
        // No-UI variant. It carries no transaction config, so a later status-30 decline from
        // onTransactionCanceledNoUI reads transactionConfig from this state as built here.
        State.TransactionCancelingNoUI(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            action.reason,
            false,
            null
        )
    } else {
        // Plain canceling variant for readers without no-UI cancel support. It is built with the
        // same fields and the same false flag.
        State.TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            action.reason,
            false,
            null
        )
    }

    /**
     * Turns a ReaderCommand into a CroneCommand stamped with the next sequence number and hands it
     * to the transport as a Send. Each call advances the shared counter. A Response later carries
     * that number back, which is what lets the batch handlers match a reply with its request.
     * doSendIfInState is the only caller here, so sending happens only from the Request reducer.
     */
    private fun doSend(command: ReaderCommand) {
        reader.sendToTransport(
            ReaderTouchV2Transport.Command.Send(
                command.toCroneCommand(sequence.nextValue())
            )
        )
    }

    /**
     * Read through the reader on every access rather than cached, so this class and the reader use
     * one counter. doSend, RequestGratuity, InitTransaction and SelectExtApp each take a value
     * from it.
     */
    private val sequence: SequenceNumberImpl get() = reader.sequence

    /**
     * Only the four states before or around the link (Disconnecting, Disconnected,
     * AttachedToTransport, Connecting) count as not connected; every other state counts as
     * connected. This is what decides whether throwIfConnected throws or lets a stray action pass.
     */
    private fun ReaderState.isConnected(): Boolean = when (this) {
        is State.Disconnecting,
        is State.Disconnected,
        is State.AttachedToTransport,
        is State.Connecting -> false

        else -> true
    }

    /**
     * Records a newly presented card in stats with stats.copy(state) and rebuilds the same state
     * type with every other field unchanged. The dispatcher calls it for codes 33171, 33173 and
     * 33174 with CardInserted, CardSwiped and CtlsCardRead. Only idle and early transaction states
     * take the change. TransactionAuthOfflineAuthFinished and every unlisted state, PinEntrance
     * and CardPresentStatus included, come back as the same object.
     */
    private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState = when (current) {
        is State.Ready -> State.Ready(
            current.info,
            current.stats.copy(state),
            current.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            current.info,
            current.stats.copy(state),
            current.configuration
        )
        is State.TransactionInitializing -> State.TransactionInitializing(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure
        )
        is State.TransactionInitialized -> State.TransactionInitialized(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context
        )
        is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )
        is State.TransactionAuthOfflineAuthFinished -> current

        else -> current
    }

    /**
     * Code 33172 handler. It sets card presence to NotPresented in each listed state and keeps the
     * state type and its other fields. Its list is wider than onCardPresented's: it also covers
     * CardPresentStatus, both remove-card states and PinEntrance.
     * TransactionAuthOfflineAuthFinished is the exception: removing the card there gives
     * TransactionAuthOfflineTxCompleteFailed, with stats left untouched.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is State.CardPresentStatus -> State.CardPresentStatus(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        is State.Ready -> State.Ready(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )
        is State.TransactionInitializing -> State.TransactionInitializing(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure
        )
        is State.ShowingRemoveCardMessage -> State.ShowingRemoveCardMessage(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            current.command
        )
        is State.RemoveCardMessageShown -> State.RemoveCardMessageShown(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )
        is State.PinEntrance -> State.PinEntrance(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context
        )
        is State.TransactionAuthOfflineAuthFinished -> State.TransactionAuthOfflineTxCompleteFailed(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.onlineAuthEvent
        )
        else -> current
    }

    /**
     * Code 258 handler. A reply is accepted only with status 0 and exactly one payload byte; any
     * other status or payload size leads to Disconnecting. Example: status 0 and payload [1] in
     * WaitingCardStatus give CardPresentStatus with CardInserted. Payload [0] gives NotPresented.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState = when (response.status) {
        0 -> when (response.size) {
            1 -> {
                // Only byte value 1 means inserted; 0, 2 or any other value gives NotPresented.
                val state = when (response[0].toInt()) {
                    1 -> CardPresenceState.CardInserted
                    else -> CardPresenceState.NotPresented
                }
                // Three waiting states move on. The post-approval check goes to CardPresentStatus,
                // and the startup check goes to Configured. The pre-init check goes to
                // TransactionInitializing. Disconnecting absorbs a late reply, and any other state
                // throws UnexpectedResponseForState.
                when (current) {
                    is State.WaitingCardStatus -> State.CardPresentStatus(
                        current.info,
                        current.stats.copy(state),
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                    is State.FetchingCardPresenceStats -> State.Configured(
                        current.info,
                        current.stats.copy(state),
                        current.configuration
                    )
                    is State.TransactionFetchingCardState -> {
                        // scheduledFailure moves from TransactionFetchingCardState into
                        // TransactionInitializing unchanged. A cancel that arrived while the card
                        // state was being fetched therefore surfaces in onInitTransaction as
                        // TransactionCanceling.
                        State.TransactionInitializing(
                            current.info,
                            current.stats.copy(state),
                            current.configuration,
                            current.transaction,
                            current.descriptors,
                            current.context,
                            current.command,
                            current.scheduledFailure
                        )
                    }
                    is State.Disconnecting -> {
                        // A reply that arrives after teardown began leaves the teardown running
                        // rather than throwing.
                        current
                    }
                    else -> throw UnexpectedResponseForState(current, response)
                }
            }
            else -> {
                // A status-0 reply whose payload is not exactly one byte cannot be read as a
                // presence flag, so the session is closed.
                State.Disconnecting()
            }
        }
        else -> {
            // A nonzero status closes the session, whatever state the reader is in.
            State.Disconnecting()
        }
    }

    /**
     * Sets the charging flag with stats.copy(isCharging), only in Ready and WaitingForAmount.
     * Codes 33431 and 33432 call it with true and false. In every other state, including all
     * transaction states, the notification is dropped, so stats keep the old flag until the reader
     * is idle again and another notification comes.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState = when (current) {
        is State.Ready -> State.Ready(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )
        else -> current
    }

    /**
     * Appends a configuration reply's raw data to results, but only when its sequence equals the
     * sequence of the request recorded with the Response. Any other reply returns the same
     * ConfigurationBatch. Example: a request stamped 7 with a reply stamped 7 adds one entry,
     * while a reply stamped 6 is ignored. The Response reducer calls this before any isValid or
     * command-code check, so those checks do not apply to batch replies.
     */
    private fun onConfigurationResponse(
        current: State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // When there is no request, command?.sequence is null and only a null reply sequence could
        // equal it.
        return when (command?.sequence == response.sequence) {
            true -> State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                current.commands,
                current.results + response.rawData(),
                current.context
            )
            else -> current
        }
    }

    /**
     * Code 33182 handler; status 0 is required, and any other status leaves the state as it is.
     * From TransactionInitialized it shows the OnDeviceCVMRequired message. From
     * TransactionMessageFromReader it switches the message to OnDeviceCVMRequired. In
     * TransactionAuthOfflineAuthFinished it fails the offline completion, and every other state is
     * kept.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand): ReaderState = when (command.status) {
        0 -> when (current) {
            is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                current.descriptors,
                current.context
            )
            is State.TransactionMessageFromReader -> {
                // If the message is already OnDeviceCVMRequired the identical object comes back,
                // so a repeated notification does not create a new state.
                when (current.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) {
                    true -> State.TransactionMessageFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        current.descriptors,
                        current.context
                    )
                    else -> current
                }
            }
            is State.TransactionAuthOfflineAuthFinished -> State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )
            else -> current
        }
        else -> current
    }

    /**
     * Code 257 handler. It reads the reply with toDeviceInfo, and only status 0 with both serial
     * and software present is accepted. A missing field or a nonzero status makes the reader
     * Invalid, whatever the current state. From Unknown it builds the reader identity. From
     * FetchingBatteryStats it stores the battery state and moves on to the card presence step.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState = when (command.status) {
        0 -> command.toDeviceInfo().let {
            when {
                // Both fields are required. For example, a reply with a serial but no software
                // gives Invalid even in the middle of a transaction.
                it.serial != null && it.software != null -> when (current) {
                    is State.Unknown -> {
                        // The five capability flags are fixed positional values, not read from the
                        // reply.
                        val capabilities = ReaderCapabilities(false, true, false, true, false)
                        // Model and color are constants and the name comes from the reader.
                        // Serial, software, dukptKsnSize and safTag come from the reply.
                        val info = CardReaderInfo(
                            ReaderModel.DatecsTerminal2,
                            reader.readerName,
                            ReaderColor.Unknown,
                            it.serial,
                            capabilities,
                            it.software,
                            it.dukptKsnSize,
                            it.safTag
                        )
                        // A newly identified reader starts as NotConfigured, the only state from
                        // which ConfigurationStart begins configuration.
                        State.NotConfigured(info)
                    }
                    is State.FetchingBatteryStats -> State.FetchingCardPresenceStats(
                        current.info,
                        current.configuration,
                        current.stats.copy(batteryState = it.batteryState)
                    )
                    else -> {
                        // In other states a status-0 info reply changes nothing, so a repeated
                        // info reply does not replace an identity that is already built.
                        current
                    }
                }
                else -> State.Invalid
            }
        }
        else -> State.Invalid
    }
    /**
     * Code 1281 handler, the reader's confirmation that a text screen was shown. Each pending
     * state (Starting, Failing, SwitchingTo*, Showing*, DisplayApprovedMessage) moves to its shown
     * or target state, so the next step only starts once the reader confirms. A nonzero status
     * disconnects. Unlisted states are kept, so a stray confirmation is harmless.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        // The status check runs before the state is looked at, so even an unrelated state is torn
        // down on a failed display reply.
        if (command.status != 0) return Disconnecting()

        return when (current) {
            is ConfigurationStarting -> ConfigurationStarted(current.info, current.configurationContext)
            is ConfigurationFailing -> ConfigurationFailed(current.info, current.error)
            is SwitchingToReady -> Ready(current.info, current.stats, current.configuration)
            is SwitchingToWaitingForAmount -> WaitingForAmount(current.info, current.stats, current.configuration)
            is ShowingPaymentCanceledMessage -> PaymentCanceledMessageShown(current.info, current.stats, current.configuration, current.transaction, current.reason)
            is DisplayApprovedMessage -> ShowingApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is ShowingThankYouMessage -> ThankYouMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is SwitchingToUpdating -> UpdateStarted(current.info, current.stats, current.configuration)

            is ShowingGratuityErrorMessage -> {
                // failure is set only when CancelTransaction hits ShowingGratuityErrorMessage.
                // Once the error text is confirmed, a stored failure declines the transaction with
                // that reason; without one the state becomes GratuityErrorMessageShown, where
                // RequestGratuity may ask again.
                current.failure?.let { failure ->
                    TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, failure)
                } ?: GratuityErrorMessageShown(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.error)
            }

            is ShowingWaitingForInstallmentMessage -> {
                // Same pattern for installments: a cancel stored in failure during the message
                // becomes TransactionDeclined once the text is shown. Otherwise the reader waits
                // for the installment choice.
                if (current.failure == null) {
                    WaitingForInstallment(current.info, current.stats, current.configuration, current.transaction, current.options)
                } else {
                    TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.failure
                    )
                }
            }

            is ShowingRemoveCardMessage -> RemoveCardMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            else -> current
        }
    }

    /**
     * Collects replies to the transaction-time descriptor fetch. The request must be present and
     * its sequence must equal the reply's. In FetchDescriptorsBatch a matching reply's raw data is
     * appended to results. In FetchDescriptorsCanceled the first matching reply ends the
     * transaction as TransactionDeclined with the reason stored by the cancel. Any other
     * DatecsDescriptorsFetcherStates state is kept.
     */
    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // With no request there is nothing to match against, so the reply is dropped and the state
        // kept.
        command ?: return current
        // A reply stamped differently from the outstanding request belongs to something else and
        // does not count as a batch result.
        if (command.sequence != response.sequence) return current
        return when (current) {
            is FetchDescriptorsBatch -> FetchDescriptorsBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.commands,
                current.results + response.rawData()
            )

            is FetchDescriptorsCanceled -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
            )

            else -> current
        }
    }

    /**
     * Same matching rule as the transaction-time fetch, for the update-descriptor batch during
     * configuration. A matching reply's raw data is appended to results and commands and context
     * are carried over. This state has no stats; fresh stats are created only when
     * UpdateDescriptorsDone moves to FetchingBatteryStats.
     */
    private fun onFetchUpdateDescriptorsResponse(
        current: FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // A reply with no request is ignored.
        command ?: return current
        if (command.sequence != response.sequence) return current

        // Results grow by one entry for each matched reply, so the batch owner can compare their
        // count with the commands it sent.
        return FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            current.commands,
            current.results + response.rawData(),
            current.context
        )
    }

    /**
     * Code 1025 handler, accepted only in TransactionInitializing; any other state throws
     * UnexpectedResponseForState. With status 0 the transaction becomes TransactionInitialized
     * unless a cancel was scheduled while initializing. A nonzero status gives
     * TransactionInitializationFailed, which the InitTransactionFailed action then turns into
     * TransactionDeclined.
     */
    private fun onInitTransaction(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        return when (current) {
            is TransactionInitializing -> {
                // The status is checked only after the state, so a reply in the wrong state throws
                // even when its status is nonzero.
                when (command.status) {
                    0 -> {
                        if (current.scheduledFailure == null) {
                            // No pending cancel, so the reader proceeds and the card-flow
                            // notifications (PIN, app selection, online auth) apply from here.
                            TransactionInitialized(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.descriptors,
                                current.context
                            )
                        } else {
                            // A cancel scheduled before the reader confirmed init is carried out
                            // now, as TransactionCanceling with the stored reason and
                            // showFailureMessage false. Unlike cancelTransaction, this never picks
                            // the no-UI variant.
                            TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.scheduledFailure,
                                false
                            )
                        }
                    }

                    else -> TransactionInitializationFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                }
            }

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Code 1032 handler. Only TransactionAuthOfflineAuthFinishing moves on, to
     * TransactionAuthOfflineAuthFinished, keeping the onlineAuthEvent stored by the
     * FinishOfflineAuth action. The reply's status is not checked. From the finished state, code
     * 1154 completes the offline path, and most other card notifications turn it into
     * TransactionAuthOfflineTxCompleteFailed.
     */
    private fun onOfflineAuthFinished(
        current: ReaderState,
        response: CroneCommand,
    ): ReaderState {
        // Every other state keeps its value, so a duplicate 1032 after the move changes nothing.
        return when (current) {
            is TransactionAuthOfflineAuthFinishing -> TransactionAuthOfflineAuthFinished(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.onlineAuthEvent
            )

            else -> current
        }
    }

    /**
     * Code 1153 handler. The checks run top to bottom and a nonzero status disconnects first. Each
     * in-flight card state becomes TransactionConfirmedByReader. Canceling states stay canceling,
     * the offline-finished state fails the offline completion, and anything else throws.
     */
    private fun onOnlineAuthRequired(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        return when {
            // The status is checked before the state, so a failed reply tears down any state, even
            // one that would otherwise throw.
            response.status != 0 -> Disconnecting()

            // The transaction is updated with response.toCvm() and the payment method comes from
            // the reply. This reply is the only raw response stored. RequestAuth, for the same
            // transaction id, then moves on to TransactionAuthRequired.
            current is TransactionInitialized -> TransactionConfirmedByReader(
                current.info, current.stats, current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            // Same result when a reader message is on screen; the message itself is discarded.
            current is TransactionMessageFromReader -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            // PIN entry ends the same way and the digit count is dropped.
            current is PinEntrance -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            // A PIN entry the reader canceled still reaches TransactionConfirmedByReader when the
            // reader then asks for online auth.
            current is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            // Reached after the app choice from SelectingPaymentApp is confirmed and no PIN step
            // came in between.
            current is PaymentAppSelected -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            // The same canceling object comes back after mutate is called on its transaction, so
            // the cancel keeps going and only mutate's own effect applies.
            current is TransactionCanceling -> current.apply {
                transaction.mutate(response.toCvm())
            }

            // Same for the no-UI cancel.
            current is TransactionCancelingNoUI -> current.apply {
                transaction.mutate(response.toCvm())
            }

            // As with card removal, CVM, PIN and other-interface notifications, this request in
            // the offline-finished state is recorded as a failed offline completion.
            current is TransactionAuthOfflineAuthFinished -> TransactionAuthOfflineTxCompleteFailed(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.onlineAuthEvent
            )

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Overload for TransactionAuthBatch, where no command is outstanding. Every reply, matched or
     * not, is treated as an event: it is appended to events and the state becomes
     * TransactionAuthBatchStandby. results stays as it was. In standby, RunCommand or BatchDone
     * decide what happens next.
     */
    private fun onOnlineAuthResponse(
        current: TransactionAuthBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // Example: a batch with two results and no events, given a reply, becomes standby with two
        // results and one event.
        return TransactionAuthBatchStandby(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events + response,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData
        )
    }

    /**
     * Code 1155 handler. Online PIN entry ends in TransactionAuthRequired with this reply as its
     * only raw response and the cached order data kept. The reader-canceled variant does the same
     * but passes null order data and an extra true argument. Validation states keep their value,
     * and any other state throws.
     */
    private fun onOnlinePinCompleted(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        return when (current) {
            is OnlinePinEntrance -> TransactionAuthRequired(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, listOf(response.rawData()), current.cachedOrderApiData
            )

            is OnlinePinEntranceCanceledByReader -> TransactionAuthRequired(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, listOf(response.rawData()), null, true
            )

            // Validation is already under way; the response changes nothing
            is TransactionValidating, is TransactionValidated -> current

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Code 1031 handler, the reader's confirmation of the chosen application. A valid status-0
     * reply turns SelectingPaymentApp into PaymentAppSelected, from which PIN entry or online auth
     * can follow; in any other state it throws. An invalid reply or a nonzero status disconnects.
     */
    private fun onPaymentAppSelected(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        return when {
            // Both conditions are needed; either one failing disconnects before the state is
            // looked at.
            response.isValid && response.status == 0 -> {
                // The SelectingPaymentApp command set by SelectExtApp is not carried into
                // PaymentAppSelected.
                when (current) {
                    is SelectingPaymentApp -> PaymentAppSelected(
                        current.info, current.stats, current.configuration,
                        current.transaction, current.descriptors, current.context
                    )

                    else -> throw UnexpectedResponseForState(current, response)
                }
            }

            else -> Disconnecting()
        }
    }

    /**
     * Code 1183 handler. The payload must be one byte, which is stored as digits; a nonzero status
     * or any other size disconnects. Both PIN states and their canceled-by-app variants keep their
     * type and take the new value, so a cancel still in flight follows the reader's count.
     * Example: payload [4] in PinEntrance gives PinEntrance with digits 4.
     */
    private fun onPinDigitEntered(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        return when {
            // Checked before the state, so a malformed digit reply disconnects even in a state
            // that would otherwise throw.
            command.status != 0 || command.size != 1 -> Disconnecting()

            else -> {
                // The byte is converted with toInt and stored as it is, with no range check.
                val digits = command[0].toInt()
                // The offline-finished state fails its completion here as well; any other state
                // throws.
                when (current) {
                    is PinEntrance -> PinEntrance(
                        current.info, current.stats, current.configuration,
                        current.transaction, digits, current.descriptors, current.context
                    )

                    is OnlinePinEntrance -> OnlinePinEntrance(
                        current.info, current.stats, current.configuration, current.transaction,
                        digits, current.transactionConfig, current.cachedOrderApiData
                    )

                    is PinEntranceCanceledByApp -> PinEntranceCanceledByApp(
                        current.info, current.stats, current.configuration,
                        current.transaction, digits, current.descriptors, current.context
                    )

                    is OnlinePinEntranceCanceledByApp -> OnlinePinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digits,
                        current.transactionConfig
                    )

                    is TransactionAuthOfflineAuthFinished -> TransactionAuthOfflineTxCompleteFailed(
                        current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.onlineAuthEvent
                    )

                    else -> throw UnexpectedResponseForState(current, command)
                }
            }
        }
    }

    /**
     * Code 1180 handler, the reader's own cancel of PIN entry. A nonzero status disconnects.
     * Offline PinEntrance becomes PinEntranceCanceledByReader and online PinEntrance becomes
     * OnlinePinEntranceCanceledByReader, both keeping the digits.
     */
    private fun onPinEntranceCanceled(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        return when {
            // Status first, then the state checks in order.
            command.status != 0 -> Disconnecting()

            current is PinEntrance -> PinEntranceCanceledByReader(
                current.info, current.stats, current.configuration, current.transaction,
                current.digits, current.descriptors, current.context,
            )

            // Online PIN keeps its transactionConfig so a later 1155 or 1154 reply can still reach
            // TransactionAuthRequired or TransactionValidating.
            current is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                current.info, current.stats, current.configuration,
                current.transaction, current.digits, current.transactionConfig
            )

            // An app-side cancel already in progress keeps its state and waits for the cancel
            // reply, which returns it to PinEntrance.
            current is PinEntranceCanceledByApp -> current

            else -> current
        }
    }

    /**
     * Code 1178 handler. From TransactionInitialized, TransactionMessageFromReader or
     * PaymentAppSelected it opens offline PinEntrance with 0 digits. From TransactionAuthBatchDone
     * it opens OnlinePinEntrance, keeping the transaction config and cached order data. A nonzero
     * status disconnects, and unlisted states throw.
     */
    private fun onPinEntranceStarted(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        // The status check comes first, so a failed reply disconnects even from a state that would
        // throw.
        if (command.status != 0) return State.Disconnecting()

        // When this reply arrives during PinEntrance, toPinAttemptInfo decides between a wrong-PIN
        // screen and a restart.
        return when (current) {
            is State.TransactionInitialized -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            is State.TransactionMessageFromReader -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            is State.PaymentAppSelected -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.transactionConfig,
                current.cachedOrderApiData
            )

            is State.PinEntrance -> when (command.toPinAttemptInfo()) {
                // Retry gives WrongPinEntered with the last-attempt flag false. The code 1190
                // reply then returns the reader to PinEntrance at 0 digits.
                PinAttemptInfo.Retry -> State.WrongPinEntered(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    false,
                    current.descriptors,
                    current.context,
                )

                // LastAttempt is the same but with the flag true. Any other attempt value restarts
                // PinEntrance at 0 digits straight away.
                PinAttemptInfo.LastAttempt -> State.WrongPinEntered(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    true,
                    current.descriptors,
                    current.context,
                )

                else -> State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context,
                )
            }

            is State.TransactionAuthOfflineAuthFinished -> State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent,
            )

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Code 1190 handler. It ends the wrong-PIN screen by returning WrongPinEntered to PinEntrance
     * with digits reset to 0. Every other state is kept, and a nonzero status disconnects.
     */
    private fun onPinEntryScreenShown(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        if (command.status != 0) return State.Disconnecting()

        // The last-attempt flag in WrongPinEntered is dropped when PinEntrance is rebuilt.
        return when (current) {
            is State.WrongPinEntered -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            else -> current
        }
    }

    /**
     * Code 1156 handler: the reader offers applications to choose from. Only
     * TransactionInitialized accepts it, becoming SelectPaymentApp with the list from
     * toExtAppsList; other states throw. An invalid reply or a nonzero status disconnects. The
     * choice goes back to the reader through SelectExtApp.
     */
    private fun onSelectPaymentApp(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState = if (response.isValid && response.status == 0) {
        // Unlike the message handlers, this one does not accept TransactionMessageFromReader, so
        // an offer made while a reader message is showing throws.
        when (current) {
            is State.TransactionInitialized -> State.SelectPaymentApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                response.toExtAppsList(),
                current.descriptors,
                current.context
            )

            else -> throw UnexpectedResponseForState(current, response)
        }
    } else State.Disconnecting()

    /**
     * Code 1027 handler. Its checks run in order and the first match wins. ResetState restarts
     * identification, and an app cancel during PIN entry is undone. A reader-canceled transaction
     * is kept. Only then must the state be TransactionCanceling; anything else throws
     * UnexpectedResponseForState.
     */
    private fun onTransactionCanceled(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        // ResetState is entered from Connecting on TransportReady. This reply moves it to Unknown,
        // where the GetInfo request is sent and onDeviceInfo builds the identity.
        if (current is State.ResetState) {
            return State.Unknown
        }

        // The app asked to cancel PIN entry and the reader has answered. The state returns to
        // PinEntrance with the digits kept rather than moving to a canceled state.
        if (current is State.PinEntranceCanceledByApp) {
            return State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context
            )
        }

        // The online PIN equivalent returns to OnlinePinEntrance. This rebuild passes no cached
        // order data.
        if (current is State.OnlinePinEntranceCanceledByApp) {
            return State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig
            )
        }

        // The reader already ended the transaction itself, so the reply to the app's cancel
        // changes nothing.
        if (current is State.TransactionCanceledByReader) {
            return current
        }

        // The throw also covers TransactionCancelingNoUI, whose reply is expected under code 1034.
        if (current !is State.TransactionCanceling) throw UnexpectedResponseForState(
            current,
            command
        )

        // Status 30 gives TransactionDeclined, which keeps the transaction config. Any other
        // status gives TransactionCanceled. Both keep the reason and showFailureMessage. A later
        // 1154 in TransactionCanceled still becomes TransactionDeclined with no config.
        return if (command.status == 30) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.reason,
                current.showFailureMessage
            )
        } else State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
    }

    /**
     * Code 1034 counterpart of onTransactionCanceled for TransactionCancelingNoUI, with the same
     * order of checks. ResetState is not checked here, so in that state this reply reaches the
     * throw.
     */
    private fun onTransactionCanceledNoUI(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        // Same handling as the 1027 reply: an app cancel of PIN entry returns to PinEntrance with
        // the digits kept.
        if (current is State.PinEntranceCanceledByApp) {
            return State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context
            )
        }

        // Online PIN returns to OnlinePinEntrance without cached order data.
        if (current is State.OnlinePinEntranceCanceledByApp) {
            return State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig
            )
        }

        // A reader-canceled transaction ignores the reply.
        if (current is State.TransactionCanceledByReader) {
            return current
        }

        // Only TransactionCancelingNoUI is accepted; a plain TransactionCanceling throws here.
        if (current !is State.TransactionCancelingNoUI) throw UnexpectedResponseForState(
            current,
            command
        )

        // Same status split: 30 declines and any other value cancels.
        return if (command.status == 30) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.reason,
                current.showFailureMessage
            )
        } else State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
    }

    /**
     * Code 1154 handler, the end-of-transaction notification, and the widest switch in this class.
     * The meaning depends on how far the transaction got. Before validation, it means the reader
     * ended the transaction on its own. After the auth batch or online PIN, it means the card flow
     * is done and validation follows. In canceling and terminal states, it is either stored or
     * ignored.
     */
    private fun onTransactionCompleted(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        // Every branch returns on its own, and only ResetState falls through. States from
        // TransactionInitialized to PaymentAppSelected become TransactionCanceledByReader with
        // markCanceled, and toPaymentMethod gets a Chip default. The two PIN states use the same
        // target but call toPaymentMethod with no default. TransactionAuthRequired throws on
        // status 0 and becomes TransactionAuthCanceled otherwise.
        when (current) {
            is State.ResetState -> Unit
            is State.TransactionInitialized -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.TransactionMessageFromReader -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.SelectPaymentApp -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.SelectingPaymentApp -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.PaymentAppSelected -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.PinEntrance -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is State.PinEntranceCanceledByReader -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is State.OnlinePinEntrance -> return State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false,
                current.cachedOrderApiData
            )

            is State.OnlinePinEntranceCanceledByReader -> return State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                listOf(response.rawData()),
                false,
            )

            is State.TransactionAuthBatchDone -> return current.approvedPayload?.let {
                // An approved payload cached by the batch skips a round of validation and goes
                // straight to TransactionValidated with the detached flag false. Without one, the
                // reply is sent for validation with the cached order data. The two fast
                // contactless on-hold states release to approved or declined.
                State.TransactionValidated(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    it,
                    false,
                )
            } ?: State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false,
                current.cachedOrderApiData
            )

            is State.TransactionCanceling -> return State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
                current.showFailureMessage,
                response
            )

            is State.TransactionCancelingNoUI -> return State.TransactionCancelingNoUI(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
                current.showFailureMessage,
                response,
                current.transactionConfig
            )

            is State.TransactionCanceled -> return State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason,
                current.showFailureMessage
            )

            is State.TransactionValidating,
            is State.TransactionValidated,
            is State.TransactionAuthFastContactlessRequestSent,
            is State.TransactionAuthFastContactlessApproved,
            is State.TransactionApproved,
            is State.DisplayApprovedMessage,
            is State.SignatureCollecting,
            is State.SignatureCollected,
            is State.TransactionDeclined,
            -> return current

            is State.TransactionAuthFastContactlessApproveOnHold -> return State.TransactionAuthFastContactlessApproved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.approvedPayload,
                false,
            )

            is State.TransactionAuthFastContactlessDeclinedOnHold -> return State.TransactionAuthFastContactlessDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.declinedPayload,
                false,
            )

            is State.TransactionAuthRequired -> return if (response.status == 0) throw UnexpectedResponseForState(
                current,
                response
            ) else State.TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response,
            )

            is State.TransactionAuthOfflineAuthFinished -> return State.TransactionOfflineTxCompleted(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )

            else -> throw UnexpectedResponseForState(current, response)
        }

        // Only ResetState reaches this point, and it ignores a completion.
        return current
    }

    /**
     * Code 33185 handler. With status 0 in TransactionInitialized it shows UseAnotherCard. Every
     * other state or status is kept. Unlike onTryOtherInterface, it does not replace a reader
     * message already on screen.
     */
    private fun onTryOtherCard(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = if (command.status == 0 && current is State.TransactionInitialized) State.TransactionMessageFromReader(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
        current.descriptors,
        current.context
    ) else current

    /**
     * Single entry point for all actions. The when has no else branch, so it compiles only while
     * it lists every Action subtype, and a new subtype must be routed here. Some branches call the
     * ReaderState extension form and others the two-argument overload. Kotlin picks the overload
     * by the action's smart-cast type, so each branch reaches the handler for its own subtype.
     */
    fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Response -> reduce(current, action)
        is Action.Request -> current.reduce(action)
        is Action.Connect -> reduce(current, action)
        is Action.TransportReady -> reduce(current, action)
        is Action.CommandTimeout -> current.reduce(action)
        is Action.CommandNotSent -> current.reduce(action)
        is Action.TransportDisconnected -> current.reduce(action)
        is Action.InvalidTransport -> current.reduce(action)
        is Action.Disconnect -> current.reduce(action)
        is Action.ConfigurationStart -> current.reduce(action)
        is Action.ConfigurationBatch -> current.reduce(action)
        is Action.ConfigurationBatchResult -> current.reduce(action)
        is Action.FinishConfigurationCommand -> current.reduce(action)
        is Action.ConfigurationFailed -> current.reduce(action)
        is Action.ConfigurationDone -> current.reduce(action)
        is Action.SetNotConfiguredState -> current.reduce(action)
        is Action.UpdateDescriptorsBatch -> current.reduce(action)
        is Action.UpdateDescriptorsDone -> current.reduce(action)
        is Action.UpdateDescriptorsFailed -> current.reduce(action)
        is Action.StartTransaction -> current.reduce(action)
        is Action.TransactionApproved -> reduce(current, action)
        is Action.DescriptorFetcherBatch -> current.reduce(action)
        is Action.DescriptorFetcherFailed -> current.reduce(action)
        is Action.SetHasDescriptors -> current.reduce(action)
        is Action.RequestGratuity -> current.reduce(action)
        is Action.RequestInAppGratuity -> current.reduce(action)
        is Action.CancelGratuity -> current.reduce(action)
        is Action.FailGratuity -> reduce(current, action)
        is Action.SetGratuityValue -> reduce(current, action)
        is Action.ShowGratuityErrorMessage -> reduce(current, action)
        is Action.FailInstallment -> reduce(current, action)
        is Action.WaitForInstallment -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)
        is Action.SetFinalAmount -> reduce(current, action)
        is Action.InitTransaction -> reduce(current, action)
        is Action.SelectExtApp -> reduce(current, action)
        is Action.RequestAuth -> reduce(current, action)
        is Action.RequestValidation -> reduce(current, action)
        is Action.InitTransactionFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFailed -> reduce(current, action)
        is Action.TransactionAuthorizerBatch -> reduce(current, action)
        is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
        is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
        is Action.GetCardStatus -> reduce(current, action)
        is Action.ShowRemoveCardMessage -> reduce(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduce(current, action)
        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)
        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)
        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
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
        is Action.TransactionAuthorizerFinishOfflineAuth -> reduce(current, action)
        is Action.TransactionAuthorizerParseOfflineOnlineAuth -> reduce(current, action)
    }

    /**
     * Code 33186 handler. With status 0, TransactionInitialized or any
     * TransactionMessageFromReader shows InsertCard, replacing whatever message was there. In
     * TransactionAuthOfflineAuthFinished it fails the offline completion. Other states, and any
     * nonzero status, keep the state.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status == 0) {
            // Uses the fully qualified state names; these refer to the same types as the State.*
            // names used elsewhere.
            if (current is DatecsReader.State.TransactionInitialized) {
                return DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context,
                )
            }
            if (current is DatecsReader.State.TransactionMessageFromReader) {
                return DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context,
                )
            }
            if (current is DatecsReader.State.TransactionAuthOfflineAuthFinished) {
                return DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.onlineAuthEvent,
                )
            }
        }
        // Reached for a nonzero status and for every other state.
        return current
    }

    /**
     * Overload for TransactionAuthBatchWaiting, where one batch command is outstanding. A reply
     * whose sequence equals the request's is that command's result: its raw data goes to results
     * and the state returns to TransactionAuthBatch so the next command can run. A reply with no
     * request or another sequence is an event and goes to events, staying in Waiting with the same
     * command. Example: waiting on sequence 12, a reply stamped 12 becomes a result and one
     * stamped 11 becomes an event.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = if (command == null || command.sequence != response.sequence) {
        // The outstanding command is kept, so the later matching reply still ends the wait.
        DatecsReader.State.TransactionAuthBatchWaiting(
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
            current.declinedPayload,
            current.cachedOrderApiData,
        )
    } else {
        // The command field is dropped when going back to TransactionAuthBatch;
        // TransactionAuthorizerRunCommand sets a new one.
        DatecsReader.State.TransactionAuthBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results + response.rawData(),
            current.events,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
    }

    /**
     * Overload for standby: every reply is an event. The state is rebuilt with the event appended
     * and nothing else changed.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
        current.approvedPayload,
        current.declinedPayload,
        cachedOrderApiData = current.cachedOrderApiData,
    )

    /**
     * Two-stage routing for reader replies. Batch states are tested first by type and match
     * replies by sequence, so their replies skip the isValid check and the command-code dispatch.
     * Kotlin's when takes the first type that matches, so the order of these tests decides the
     * handler for a state that fits more than one. Every other state needs a valid reply and then
     * picks a handler by command code.
     */
    private fun reduce(current: ReaderState, action: Action.Response): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationBatch ->
            onConfigurationResponse(current, action.request, action.response)
        is DatecsReader.State.FetchUpdateDescriptorsBatch ->
            onFetchUpdateDescriptorsResponse(current, action.request, action.response)
        is DatecsDescriptorsFetcherStates ->
            onFetchDescriptorsResponse(current, action.request, action.response)
        is DatecsReader.State.TransactionAuthBatch ->
            onOnlineAuthResponse(current, action.request, action.response)
        is DatecsReader.State.TransactionAuthBatchStandby ->
            onOnlineAuthResponse(current, action.request, action.response)
        is DatecsReader.State.TransactionAuthBatchWaiting ->
            onOnlineAuthResponse(current, action.request, action.response)
        is DatecsReader.State.UpdateBatching ->
            onUpdateBatchResponse(current, action.request, action.response)
        else -> if (!action.response.isValid) {
            logger.d("Not valid command received: ${action.response}")
            // An invalid reply outside a batch closes the session rather than being skipped.
            DatecsReader.State.Disconnecting()
        } else {
            // Dispatch by the command code reported by the reader
            when (action.response.command) {
                // The command code alone picks the handler; each handler then decides what the
                // code means for the current state.
                257 -> onDeviceInfo(current, action.response)
                258 -> onCardStatus(current, action.response)
                1025 -> onInitTransaction(current, action.response)
                1027 -> onTransactionCanceled(current, action.response)
                1031 -> onPaymentAppSelected(current, action.response)
                1032 -> onOfflineAuthFinished(current, action.response)
                1034 -> onTransactionCanceledNoUI(current, action.response)
                1153 -> onOnlineAuthRequired(current, action.response)
                1154 -> onTransactionCompleted(current, action.response)
                1155 -> onOnlinePinCompleted(current, action.response)
                1156 -> onSelectPaymentApp(current, action.response)
                1178 -> onPinEntranceStarted(current, action.response)
                1180 -> onPinEntranceCanceled(current, action.response)
                1183 -> onPinDigitEntered(current, action.response)
                1190 -> onPinEntryScreenShown(current, action.response)
                1281 -> onDisplayText(current, action.response)
                // The three presentation codes pass fixed presence values, and their payload is
                // not read.
                33171 -> onCardPresented(current, CardPresenceState.CardInserted)
                33172 -> onCardRemoved(current, action.response)
                33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
                33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
                33182 -> onDeviceCvmRequired(current, action.response)
                33185 -> onTryOtherCard(current, action.response)
                33186 -> onTryOtherInterface(current, action.response)
                // The charge flag comes from the code itself: 33431 passes true and 33432 passes
                // false.
                33431 -> onChargeStateChanged(current, true)
                33432 -> onChargeStateChanged(current, false)
                else -> {
                    // Unknown codes are logged and the state is kept, so an unrecognised
                    // notification does not change the session.
                    logger.d("Unknown command: ${action.response}")
                    current
                }
            }
        }
    }

    /**
     * Only an initial or disconnected reader attaches to the transport; Connect in any other state
     * is ignored. AttachedToTransport becomes Connecting on TransportDisconnected. Connecting
     * becomes ResetState on TransportReady.
     */
    private fun reduce(current: ReaderState, action: Action.Connect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnected) {
            DatecsReader.State.AttachedToTransport
        } else {
            current
        }

    /**
     * A reconnect after the update reboot goes straight to Unknown, so identification runs again.
     * A normal connect goes through ResetState, whose 1027 reply in onTransactionCanceled leads to
     * Unknown. Other states ignore the signal.
     */
    private fun reduce(current: ReaderState, action: Action.TransportReady): ReaderState = when (current) {
        is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
        is DatecsReader.State.Connecting -> DatecsReader.State.ResetState
        else -> current
    }

    /**
     * Matches a reply to the outstanding update command by sequence and appends its raw data to
     * the InProgress update status held in stats. If StartTransaction stored a transaction while
     * the batch ran, the matching reply hands control to TransactionStarted with the updated
     * stats. Otherwise it returns to UpdateBatch for the next command. Replies that do not match
     * keep the state.
     */
    private fun onUpdateBatchResponse(
        current: DatecsReader.State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = if ((command?.sequence == response.sequence)) {
        // The update progress lives in stats rather than in the state, so it survives the move to
        // TransactionStarted.
        val status = current.stats.updateStatus
        // InProgress is set by UpdateSetInProgress from UpdateStarted. Any other status here means
        // the update steps ran out of order, and AssertionError is thrown, even while
        // disconnected.
        if (status !is DatecsSoftwareUpdater.Status.InProgress) {
            throw AssertionError("Not expected update state [$status] for current state [$current]")
        }
        // Results grow by one entry; commands and context are copied as they are.
        val newStats = current.stats.copy(
            updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                status.results + response.rawData(),
                status.commands,
                status.context,
            ),
        )
        // Go back to the transaction if the update batch ran during one
        if (current.transaction != null) DatecsReader.State.TransactionStarted(current.info, newStats, current.configuration, current.transaction)
        else DatecsReader.State.UpdateBatch(current.info, newStats, current.configuration)
    } else {
        // A reply with no request or another sequence is ignored.
        current
    }

    /**
     * Fallback for an action that arrives in the wrong state. While the reader counts as connected
     * it throws UnexpectedActionForState. Otherwise the same state comes back, so an action that
     * races a disconnect is absorbed.
     */
    private fun throwIfConnected(current: ReaderState, action: Action) = when {
        current.isConnected() -> throw UnexpectedActionForState(current, action)
        else -> current
    }

    /**
     * An extension function compiles to a JVM method that takes the receiver as its first
     * parameter. Without the JvmName it would have the same signature as the two-argument member
     * and clash with it.
     */
    @JvmName("throwIfConnectedExt")
    private fun ReaderState.throwIfConnected(action: Action) = throwIfConnected(this, action)

    /**
     * Turns a lost link into a state. Rebooting moves the update on, and AttachedToTransport
     * becomes Connecting. TransactionValidating, TransactionValidated and SignatureCollected are
     * rebuilt with their last argument true. TransactionApproved becomes
     * TransactionCompletedDetachedFromReader, and every other state ends in Disconnected.
     * SetValidationFailed, TransactionValidationRestart and CompleteTransaction read
     * isDetachedFromReader to choose detached endings.
     */
    private fun ReaderState.reduce(action: Action.TransportDisconnected): ReaderState =
        if (this is Rebooting)
            /**
             * During the update the reader drops the link while rebooting. This counts as
             * progress: the reader moves to UpdateApplying, and UpdateReconnect takes over from
             * there.
             */
            UpdateApplying(info, stats, configuration)
        else
            when (this) {
                is AttachedToTransport -> Connecting
                is TransactionValidating -> TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    response,
                    true,
                    cachedOrderApiData,
                )

                is TransactionValidated -> TransactionValidated(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    payload,
                    true,
                )

                is SignatureCollected -> SignatureCollected(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    merchantInfo,
                    payload,
                    signature,
                    true,
                )

                is TransactionApproved -> TransactionCompletedDetachedFromReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    payload,
                )
                else -> Disconnected()
            }

    /**
     * Safe to call twice: a reader already disconnecting or disconnected is returned as it is, and
     * any other state starts Disconnecting.
     */
    private fun ReaderState.reduce(action: Action.Disconnect) =
        if (this is ReaderState.Disconnected || this is ReaderState.Disconnecting)
            this
        else
            Disconnecting()

    /**
     * Sends each of the four listed command kinds only while the state that collects its reply is
     * current. GetInfo needs Unknown, configuration batches need ConfigurationBatch, and the two
     * descriptor fetches need their batch states. Other commands are ignored here. The state
     * itself never changes, so sending is the only effect.
     */
    private fun ReaderState.reduce(action: Action.Request): ReaderState {
        when (action.command) {
            is ManagerReaderCommand.GetInfo -> doSendIfInState<ReaderState.Unknown>(action.command)
            is ReaderConfigurator.Command.BatchCommand -> doSendIfInState<ConfigurationBatch>(action.command)
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> doSendIfInState<FetchUpdateDescriptorsBatch>(action.command)
            is DatecsDescriptorsFetcherCommands.RunCommand -> doSendIfInState<FetchDescriptorsBatch>(action.command)
            else -> {}
        }
        // The state is returned unchanged even when the command was dropped.
        return this
    }

    // Sends the command only while the reader is in state T; otherwise the command is dropped.
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> ReaderState.doSendIfInState(command: ReaderCommand) = if (this is T) doSend(command) else logger.d("Command: $command was dropped. Condition is not met.")

    /**
     * A command timeout closes the session. The exceptions are a reader already disconnected or a
     * Rebooting state, which keep their state.
     */
    private fun ReaderState.reduce(action: Action.CommandTimeout) =
        when (this) {
            is ReaderState.Disconnected, is Rebooting -> this
            else -> Disconnecting()
        }

    /**
     * Same as a timeout: a command that could not be sent closes the session except when
     * disconnected or rebooting.
     */
    private fun ReaderState.reduce(action: Action.CommandNotSent) =
        when (this) {
            is ReaderState.Disconnected, is Rebooting -> this
            else -> Disconnecting()
        }

    /**
     * Applies in every state: an invalid transport makes the reader Invalid, and no action here
     * leads out of Invalid.
     */
    private fun ReaderState.reduce(action: Action.InvalidTransport): ReaderState = Invalid

    /**
     * Starts configuration only from NotConfigured and keeps the message and context.
     * onDisplayText then moves ConfigurationStarting to ConfigurationStarted once the text is
     * shown. Elsewhere the action is ignored.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationStart) =
        when {
            this is NotConfigured -> ConfigurationStarting(info, action.message, action.context)
            else -> this
        }

    /**
     * Opens a batch with empty results from ConfigurationStarted or from a previous batch's
     * ConfigurationResult, so several batches can run in turn. The Request reducer sends
     * BatchCommand only while this state is current.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationBatch) =
        when (this) {
            is ConfigurationStarted -> ConfigurationBatch(info, configurationContext, action.commands, listOf(), action.context)
            is ConfigurationResult -> ConfigurationBatch(info, configurationContext, action.commands, listOf(), action.context)

            else -> this
        }

    /**
     * Closes the batch with the result the caller worked out from the collected replies. Outside a
     * batch the action throws while connected.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationBatchResult) =
        when (this) {
            is ConfigurationBatch -> ConfigurationResult(info, configurationContext, action.result, action.context)
            else -> throwIfConnected(action)
        }

    /**
     * Only ConfigurationResult finishes the exchange. Named commands, software update and PIN
     * bypass support come from the action.
     */
    private fun ReaderState.reduce(action: Action.FinishConfigurationCommand) =
        when (this) {
            is ConfigurationResult -> ConfigurationCommunicationFinished(info, action.namedCommands, action.softwareUpdate, action.pinByPassSupport)
            else -> this
        }

    /**
     * Failure is accepted at any configuration step after the start screen. ConfigurationFailing
     * shows its message, and onDisplayText then gives ConfigurationFailed. From there
     * SetNotConfiguredState allows a retry.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationFailed) =
        when (this) {
            is ConfigurationStarted -> ConfigurationFailing(info, action.error, action.message)
            is ConfigurationBatch -> ConfigurationFailing(info, action.error, action.message)
            is ConfigurationCommunicationFinished -> ConfigurationFailing(info, action.error, action.message)
            is ConfigurationResult -> ConfigurationFailing(info, action.error, action.message)
            else -> this
        }

    /**
     * Configuration can finish after the batches or directly from ConfigurationStarted with no
     * batch at all. Both continue by fetching update descriptors with the configuration from the
     * action.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationDone) =
        when (this) {
            is ConfigurationCommunicationFinished -> FetchUpdateDescriptors(info, action.configuration)
            is ConfigurationStarted -> FetchUpdateDescriptors(info, action.configuration)
            else -> this
        }

    /**
     * The retry path: ConfigurationFailed goes back to NotConfigured so that ConfigurationStart is
     * accepted again.
     */
    private fun ReaderState.reduce(action: Action.SetNotConfiguredState) =
        when (this) {
            is ConfigurationFailed -> NotConfigured(info)
            else -> throwIfConnected(action)
        }

    /**
     * Opens the update-descriptor batch with empty results. onFetchUpdateDescriptorsResponse
     * collects the replies.
     */
    private fun ReaderState.reduce(action: Action.UpdateDescriptorsBatch) =
        when (this) {
            is FetchUpdateDescriptors -> FetchUpdateDescriptorsBatch(info, configuration, action.commands, listOf(), action.context)
            else -> throwIfConnected(action)
        }

    /**
     * Descriptors can finish with or without a batch. Both create fresh stats holding only the
     * update status. Startup then continues with FetchingBatteryStats, where onDeviceInfo stores
     * the battery state. FetchingCardPresenceStats follows, and onCardStatus then reaches
     * Configured.
     */
    private fun ReaderState.reduce(action: Action.UpdateDescriptorsDone) =
        when (this) {
            is FetchUpdateDescriptors -> FetchingBatteryStats(info, configuration, CardReaderStats.create(updateStatus = action.status))
            is FetchUpdateDescriptorsBatch -> FetchingBatteryStats(info, configuration, CardReaderStats.create(updateStatus = action.status))
            else -> throwIfConnected(action)
        }

    /**
     * Descriptor failures reuse the configuration failure screen and end in ConfigurationFailed
     * the same way.
     */
    private fun ReaderState.reduce(action: Action.UpdateDescriptorsFailed) =
        when (this) {
            is FetchUpdateDescriptors -> ConfigurationFailing(info, action.error, action.message)
            is FetchUpdateDescriptorsBatch -> ConfigurationFailing(info, action.error, action.message)
            else -> throwIfConnected(action)
        }

    /**
     * A transaction can start from Ready, WaitingForAmount or the update states UpdateStarted,
     * UpdateFailed and UpdateBatch. In UpdateBatching the state is kept with the transaction added
     * and the command still pending. The matching reply in onUpdateBatchResponse then moves to
     * TransactionStarted.
     */
    private fun ReaderState.reduce(action: Action.StartTransaction) =
        when (this) {
            is Ready -> TransactionStarted(info, stats, configuration, action.transaction)
            is WaitingForAmount -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateStarted -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateFailed -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateBatch -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateBatching -> UpdateBatching(info, stats, configuration, command, action.transaction)
            else -> throwIfConnected(action)
        }

    /**
     * Descriptor fetching starts only once the final amount is known, with empty results.
     */
    private fun ReaderState.reduce(action: Action.DescriptorFetcherBatch) =
        when (this) {
            is HasFinalAmount -> FetchDescriptorsBatch(info, stats, configuration, transaction, action.commands, listOf())
            else -> throwIfConnected(action)
        }

    /**
     * A failed descriptor setup declines right away, with no transaction config.
     */
    private fun ReaderState.reduce(action: Action.DescriptorFetcherFailed) =
        when (this) {
            is HasFinalAmount -> TransactionDeclined(info, stats, configuration, transaction, null, action.reason)
            else -> throwIfConnected(action)
        }

    /**
     * A cancel recorded during the fetch takes precedence over delivered descriptors:
     * FetchDescriptorsCanceled declines with its stored reason.
     */
    private fun ReaderState.reduce(action: Action.SetHasDescriptors) =
        when (this) {
            is FetchDescriptorsCanceled -> TransactionDeclined(info, stats, configuration, transaction, null, reason)
            is FetchDescriptorsBatch -> HasDescriptors(info, stats, configuration, transaction, action.descriptors)
            else -> throwIfConnected(action)
        }

    /**
     * Applies only to a transaction state whose transaction id equals the action's. Other
     * transactions and non-transaction states are ignored. TransactionStarted and a shown gratuity
     * error go to WaitingForGratuity, and the command is turned into a CroneCommand at once, which
     * takes the next sequence number. Declined, failing and completed transactions keep their
     * state; any other state throws while connected.
     */
    private fun ReaderState.reduce(action: Action.RequestGratuity) =
       when (this) {
            is TransactionReaderStates ->
                if (transaction.id == action.transaction.id)
                    when (this) {
                        is TransactionStarted -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue())
                        )
                        is GratuityErrorMessageShown -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue())
                        )
                        is TransactionDeclined, is Failing, is Completed -> this
                        else -> throwIfConnected(action)
                    }
                else
                    this
            else -> this
        }

    /**
     * Same as RequestGratuity, except the gratuity is collected in the app. No CroneCommand is
     * built and no sequence number is used, so the state's command is null.
     */
    private fun ReaderState.reduce(action: Action.RequestInAppGratuity) =
        when (this) {
            is TransactionReaderStates ->
                if (transaction.id == action.transaction.id)
                    when (this) {
                        is TransactionStarted -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            null
                        )
                        is GratuityErrorMessageShown -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            null
                        )
                        is TransactionDeclined, is Failing, is Completed -> this
                        else -> throwIfConnected(action)
                    }
                else
                    this
            else -> this
        }

    /**
     * Only CancelGratuityRequested, which CancelTransaction sets during WaitingForGratuity, ends
     * in TransactionDeclined with the action's reason. A wrong id, like a wrong state, throws
     * while connected.
     */
    private fun ReaderState.reduce(action: Action.CancelGratuity) =
        when (this) {
            is CancelGratuityRequested -> if (transaction.id == action.id) TransactionDeclined(info, stats, configuration, transaction, null, action.reason) else throwIfConnected(action)
            else -> throwIfConnected(action)
        }

    /**
     * The elvis chain tries each accepting state in turn: TransactionStarted, GratuityProvided,
     * WaitingForGratuity. Each must have the same transaction id and is replaced by
     * HasGratuityValue holding the action's transaction. A wrong id falls through to
     * throwIfConnected, so while connected a mismatch throws rather than being ignored.
     */
    private fun reduce(current: ReaderState, action: Action.SetGratuityValue) =
        (current as? DatecsReader.State.TransactionStarted)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasGratuityValue(info, stats, configuration, action.transaction)
        } ?: (current as? DatecsReader.State.GratuityProvided)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasGratuityValue(info, stats, configuration, action.transaction)
        } ?: (current as? DatecsReader.State.WaitingForGratuity)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasGratuityValue(info, stats, configuration, action.transaction)
        } ?: throwIfConnected(current, action)

    /**
     * Only GratuityProvided with the same id starts the error screen, keeping the request details
     * so RequestGratuity can ask again afterwards. failure is not passed here and the state's own
     * default applies.
     */
    private fun reduce(current: ReaderState, action: Action.ShowGratuityErrorMessage) =
        (current as? DatecsReader.State.GratuityProvided)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.ShowingGratuityErrorMessage(
                info,
                stats,
                configuration,
                transaction,
                requestType,
                maxPercentage,
                allowCents,
                action.error,
                action.message,
            )
        } ?: throwIfConnected(current, action)

    /**
     * Starts the installment message from HasGratuityValue with failure null. CancelTransaction
     * can fill failure in while the text is shown, and onDisplayText then declines.
     */
    private fun reduce(current: ReaderState, action: Action.WaitForInstallment) =
        (current as? DatecsReader.State.HasGratuityValue)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.ShowingWaitingForInstallmentMessage(
                info,
                stats,
                configuration,
                transaction,
                action.options,
                action.message,
                null,
            )
        } ?: throwIfConnected(current, action)

    /**
     * Only WaitingForInstallment, reached after the message is confirmed, takes the selected
     * option.
     */
    private fun reduce(current: ReaderState, action: Action.SelectInstallment) =
        (current as? DatecsReader.State.WaitingForInstallment)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.InstallmentSelected(info, stats, configuration, transaction, action.option)
        } ?: throwIfConnected(current, action)

    /**
     * Both the no-installment path (HasGratuityValue) and the installment path
     * (InstallmentSelected) reach HasFinalAmount, which DescriptorFetcherBatch needs.
     */
    private fun reduce(current: ReaderState, action: Action.SetFinalAmount) =
        (current as? DatecsReader.State.HasGratuityValue)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasFinalAmount(info, stats, configuration, action.transaction)
        } ?: (current as? DatecsReader.State.InstallmentSelected)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasFinalAmount(info, stats, configuration, action.transaction)
        } ?: throwIfConnected(current, action)

    /**
     * No transaction id is compared. The command is stamped now, taking the next sequence number,
     * and stored. The reader first checks card presence, and onCardStatus then moves to
     * TransactionInitializing.
     */
    private fun reduce(current: ReaderState, action: Action.InitTransaction) =
        (current as? DatecsReader.State.HasDescriptors)?.run {
            DatecsReader.State.TransactionFetchingCardState(
                info,
                stats,
                configuration,
                transaction,
                descriptors,
                action.context,
                action.command.toCroneCommand(sequence.nextValue()),
            )
        } ?: throwIfConnected(current, action)

    /**
     * Only SelectPaymentApp with the same id moves to SelectingPaymentApp. The choice is stamped
     * with the next sequence number, and onPaymentAppSelected (code 1031) confirms it.
     */
    private fun reduce(current: ReaderState, action: Action.SelectExtApp) =
        (current as? DatecsReader.State.SelectPaymentApp)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.SelectingPaymentApp(
                info,
                stats,
                configuration,
                transaction,
                action.command.toCroneCommand(sequence.nextValue()),
                descriptors,
                context,
            )
        } ?: throwIfConnected(current, action)

    /**
     * Both a reader confirmation and a reader cancel with the same id go on to
     * TransactionAuthRequired, with the action's config and response. A transaction the reader
     * ended is still handed to authorization.
     */
    private fun reduce(current: ReaderState, action: Action.RequestAuth) =
        (current as? DatecsReader.State.TransactionConfirmedByReader)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration, transaction, action.config, action.response)
        } ?: (current as? DatecsReader.State.TransactionCanceledByReader)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration, transaction, action.config, action.response)
        } ?: throwIfConnected(current, action)

    /**
     * Only a reader-canceled transaction goes straight to validation. Its detached flag starts
     * false and no cached order data is passed.
     */
    private fun reduce(current: ReaderState, action: Action.RequestValidation) =
        (current as? DatecsReader.State.TransactionCanceledByReader)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.TransactionValidating(info, stats, configuration, transaction, action.config, action.response, false)
        } ?: throwIfConnected(current, action)

    /**
     * No transaction id is compared. Both HasDescriptors and a reader-reported init failure
     * decline with the action's reason and no config.
     */
    private fun reduce(current: ReaderState, action: Action.InitTransactionFailed) = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        )
        is DatecsReader.State.TransactionInitializationFailed -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        )
        else -> throwIfConnected(current, action)
    }

    /**
     * Mismatched ids give null, which goes to throwIfConnected just as a wrong state does.
     */
    private fun reduce(current: ReaderState, action: Action.FailGratuity) = when (current) {
        is DatecsReader.State.TransactionStarted -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        is DatecsReader.State.GratuityProvided -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Same shape as FailGratuity for the installment states: a matching id declines, and anything
     * else goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.FailInstallment) = when (current) {
        is DatecsReader.State.HasGratuityValue -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        is DatecsReader.State.WaitingForInstallment -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Records action.command as the command the batch is waiting on. No transaction id is
     * compared. The Waiting variant of onOnlineAuthResponse matches replies against the request
     * carried by the Response, not against this field.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerRunCommand) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            action.command,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            action.command,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Batch and standby collapse to TransactionAuthBatchDone, keeping the payloads and cached
     * order data but dropping commands, results and events. OnlinePinEntrance and an existing
     * BatchDone ignore a repeat. From BatchDone, onPinEntranceStarted or onTransactionCompleted
     * decide what follows.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatchDone) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        is DatecsReader.State.OnlinePinEntrance,
        is DatecsReader.State.TransactionAuthBatchDone,
        -> current
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Unlike most reducers, a mismatched id or wrong state returns current instead of going to
     * throwIfConnected. A canceled auth skips the batch and goes to validation with its stored
     * event as the only raw response. Auth-required and the fast contactless request start a batch
     * with empty results and events, taking payloads and cached order data from the action.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatch) = when (current) {
        is DatecsReader.State.TransactionAuthCanceled -> if (current.transaction.id == action.id) {
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                listOf(current.event.rawData()),
                false,
            )
        } else null

        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == action.id) {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                emptyList(),
                emptyList(),
                action.approvedPayload,
                action.declinedPayload,
                action.cachedOrderApiData,
            )
        } else null

        is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> if (current.transaction.id == action.id) {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                emptyList(),
                emptyList(),
                action.approvedPayload,
                action.declinedPayload,
                action.cachedOrderApiData,
            )
        } else null

        else -> null
    } ?: current

    /**
     * Only TransactionAuthRequired with the same id moves on. isTxStopped is copied, and a later
     * TransactionAuthorizerFailed checks it before asking the reader to cancel. Any other case
     * returns current.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFastContactLessRequest) = when (current) {
        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == action.id) {
            DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                isTxStopped = current.isTxStopped,
            )
        } else null

        else -> null
    } ?: current

    // A transaction already stopped on the reader is declined; otherwise the reader is asked to cancel it.
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFailed) = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == action.id) when (current) {
            is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> {
                // The checks run in order. A stopped transaction declines even when sendAbort is
                // set. Otherwise sendAbort picks TransactionCanceling with showFailureMessage
                // false and the auth config attached. Otherwise the cancel variant follows reader
                // support, with showFailureMessage true.
                when {
                    // Nothing is left to cancel on the reader, so the result is a direct decline
                    // keeping the config.
                    current.isTxStopped -> DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        reason = action.reason,
                    )

                    // Always the plain canceling state here, whatever supportsCancelTxNoUI
                    // reports.
                    action.sendAbort -> DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        action.reason,
                        false,
                        null,
                        current.transactionConfig,
                    )

                    else -> {
                        when {
                            // Same choice as cancelTransaction, but showFailureMessage is true.
                            !current.info.supportsCancelTxNoUI() -> DatecsReader.State.TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                action.reason,
                                true,
                                null,
                            )

                            else -> DatecsReader.State.TransactionCancelingNoUI(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                action.reason,
                                true,
                                null,
                                null,
                            )
                        }
                    }
                }
            }

            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            )

            is DatecsReader.State.TransactionAuthFastContactlessApproved -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            )

            is DatecsReader.State.TransactionAuthRequired -> if (current.isTxStopped) DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            ) else null

            is DatecsReader.State.TransactionAuthCanceled -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            )

            else -> null
        } ?: when {
            // States not handled above, and a TransactionAuthRequired whose transaction was not
            // stopped, land in this general cancel. Reader support picks the variant, and
            // showFailureMessage is true. Other transaction ids and non-authorizer states keep
            // their state.
            !current.info.supportsCancelTxNoUI() -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.reason,
                true,
                null,
            )

            else -> DatecsReader.State.TransactionCancelingNoUI(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.reason,
                true,
                null,
            )
        } else current
        else -> current
    }

    /**
     * Batch and batch-standby both move to the approve-on-hold state, isDetachedFromReader set to
     * false, taking the payload from the action. OnlinePinEntrance and an existing on-hold state
     * are returned unchanged, so a repeated action is a no-op. Any other state is handed to
     * throwIfConnected. No transaction id is compared here.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessApproveOnHold
    ) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = action.approvedPayload,
            isDetachedFromReader = false,
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = action.approvedPayload,
            isDetachedFromReader = false,
        )
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, action)
    }

    /**
     * Mirrors the approve-on-hold reducer: batch or batch-standby becomes declined-on-hold with
     * isDetachedFromReader false. OnlinePinEntrance and an existing declined-on-hold state stay as
     * they are.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessDeclinedOnHold
    ) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = action.declinedPayload,
            isDetachedFromReader = false,
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = action.declinedPayload,
            isDetachedFromReader = false,
        )
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, action)
    }

    /**
     * Only a fast contactless decline for the same transaction restarts. It goes back to
     * HasFinalAmount with the action's transaction, so descriptors are fetched and the card flow
     * runs again.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessRestart
    ): ReaderState = if (
        current is State.TransactionAuthFastContactlessDeclined && current.transaction.id == action.transaction.id
    )
        State.HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
    else
        current

    /**
     * Only FastContactlessFinishTxFailed with the same id ends detached from the reader, with the
     * action's failure reason. Everything else is kept.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessAbort
    ): ReaderState = if (
        current is TransactionAuthorizerState.FastContactlessFinishTxFailed && current.transaction.id == action.id
    )
        State.TransactionFailedDetachedFromReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            reason = action.failureReason,
        )
    else
        current

    /**
     * Only FastContactlessDisplayApprovedMessageFailed with the same id completes detached, using
     * the action's approved payload. Everything else is kept.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFcCompletedDetachedFromReader
    ): ReaderState = if (
        current is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed
        && current.transaction.id == action.id
    )
        State.TransactionCompletedDetachedFromReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            payload = action.approvedPayload
        )
    else
        current

    /**
     * Any authorizer state with the same id declines, with no finer check of which one. Other ids
     * and states are kept.
     */
    private fun reduce(
            current: ReaderState,
            action: Action.TransactionAuthorizerFastContactlessFailed
    ) = when {
        current is TransactionAuthorizerState && current.transaction.id == action.id ->
            State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = action.reason
            )
        else -> current
    }

    /**
     * Starts the post-approval card check: ApprovedMessageShown with the same id goes to
     * WaitingCardStatus, and onCardStatus answers it. Other cases are kept.
     */
    private fun reduce(current: ReaderState, action: Action.GetCardStatus) = when {
        current is State.ApprovedMessageShown && current.transaction.id == action.transactionId ->
            State.WaitingCardStatus(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        else -> current
    }

    /**
     * Uses the transaction id inside the action's command. A matching card-status state shows the
     * remove-card text and keeps the command; onDisplayText then gives RemoveCardMessageShown.
     */
    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage) =
        when {
            current is RemoveCardState.CardStatus && current.transaction.id == action.command.transactionId ->
                State.ShowingRemoveCardMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                    command = action.command
                )
            else -> current
        }

    /**
     * Three states can lead to CardIsRemoved: a reported card status, an approved message already
     * shown, or a confirmed remove-card text. All need the same transaction id.
     */
    private fun reduce(current: ReaderState, action: Action.RemoveCard) = when {
        current is State.CardPresentStatus && current.transaction.id == action.transactionId ->
            State.CardIsRemoved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        current is State.ApprovedMessageShown && current.transaction.id == action.transactionId ->
            State.CardIsRemoved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        current is State.RemoveCardMessageShown && current.transaction.id == action.transactionId ->
            State.CardIsRemoved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        else -> current
    }

    /**
     * Starts the approved screen from any Approved transaction state with the same id.
     * onDisplayText gives ShowingApprovedMessage, and SetApprovedMessageShown confirms it.
     */
    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage) = when {
        current is TransactionReaderStates.Approved && current.transaction.id == action.transactionId ->
            State.DisplayApprovedMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = action.message
            )
        else -> current
    }

    /**
     * Accepts both the screen in progress and an Approved state directly, so the approved screen
     * can be skipped. Both reach ApprovedMessageShown.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetApprovedMessageShown
    ): ReaderState = when {
        current is State.ShowingApprovedMessage && current.transaction.id == action.transactionId ->
            State.ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        current is TransactionReaderStates.Approved && current.transaction.id == action.transactionId ->
            State.ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        else -> current
    }

    /**
     * No transaction id is compared. Both validated and fast contactless approved transactions
     * start signature collection with the action's merchant info, payload and message. Other
     * states throw while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionRequireSignature
    ) =
        when (current) {
        is State.TransactionValidated ->
            State.SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = action.merchantInfo,
                payload = action.payload,
                message = action.message,
            )
        is State.TransactionAuthFastContactlessApproved ->
            State.SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = action.merchantInfo,
                payload = action.payload,
                message = action.message,
            )
        else -> throwIfConnected(current, action)
    }

    /**
     * The signature is stored and the detached flag starts false; TransactionDisconnected may
     * later set it to true. A wrong state or id keeps the state.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionSignatureCollected
    ) = when {
        current is State.SignatureCollecting && current.transaction.id == action.id ->
            State.SignatureCollected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = current.merchantInfo,
                payload = current.payload,
                signature = action.signature,
                isDetachedFromReader = false,
            )
        else -> current
    }

    /**
     * Any signature-collector state with the same id declines; other cases are kept.
     */
    private fun reduce(
            current: ReaderState,
            action: Action.TransactionSignatureFailed
    ) = when {
        current is TransactionSignatureCollectorState && current.transaction.id == action.id ->
            State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = action.reason
            )
        else -> current
    }

    /**
     * A validation failure for the same id ends detached if the link was lost during validation,
     * and declines otherwise.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetValidationFailed
    ) = when {
        current is State.TransactionValidating && current.transaction.id == action.id ->
            if (current.isDetachedFromReader)
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = action.reason
                )
            else
                State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = action.reason
                )
        else -> current
    }

    /**
     * Validation success keeps the detached flag, so a lost link during validation still yields a
     * detached ending later.
     */
    private fun reduce(
            current: ReaderState,
            action: Action.SetTransactionValidated
    ) = when {
        current is State.TransactionValidating && current.transaction.id == action.id ->
            State.TransactionValidated(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = current.isDetachedFromReader
            )
        else -> current
    }

    /**
     * A validation restart for the same id fails detached if the link is gone. Otherwise it
     * restarts at HasFinalAmount with the action's transaction, so the card flow runs again.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionValidationRestart
    ): ReaderState = if (
        current is State.TransactionValidating && current.transaction.id == action.transaction.id
    )
        if (current.isDetachedFromReader)
            State.TransactionFailedDetachedFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = action.failureReason
            )
        else
            State.HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
    else
        current

    /**
     * Only TransactionDeclined with the same id moves on. With showFailureMessage the canceled
     * text is shown first and onDisplayText confirms it; without it the state goes straight to
     * PaymentCanceledMessageShown. Either way, CompleteTransaction then ends the transaction.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowPaymentCanceledMessage
    ) =
        when (current) {
            is State.TransactionDeclined -> when {
                current.transaction.id == action.transactionId ->
                    if (current.showFailureMessage)
                        State.ShowingPaymentCanceledMessage(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = current.reason,
                            message = action.message
                        )
                    else
                        State.PaymentCanceledMessageShown(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = current.reason
                        )
                else -> current
            }
            else -> current
        }

    /**
     * After card removal with the same id, the thank-you text is shown. onDisplayText confirms it
     * with ThankYouMessageShown, and CompleteTransaction follows.
     */
    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage) = when {
        current is State.CardIsRemoved && current.transaction.id == action.transactionId ->
            State.ShowingThankYouMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = action.message
            )
        else -> current
    }

    /**
     * TransactionValidated, SignatureCollected, fast contactless approval and the parsed offline
     * auth event each approve with the action's payload when the id matches. A mismatched id keeps
     * the state, while any other state throws while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionApproved
    ) = when (current) {
        is State.TransactionValidated -> when {
            // The detached flag is kept from validation.
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = current.isDetachedFromReader
                )
            else -> current
        }
        is State.SignatureCollected -> when {
            // A signature state carries its own detached flag, which is kept.
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = current.isDetachedFromReader
                )
            else -> current
        }
        is State.TransactionAuthFastContactlessApproved -> when {
            // The fast contactless path is the only one that sets isFastContactlessTx. It also
            // forces isDetachedFromReader to false, because the source state carries no such flag.
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = false,
                    isFastContactlessTx = true
                )
            else -> current
        }
        is State.TransactionAuthParseOnlineAuthEventDone -> when {
            // The end of the offline auth path. It always approves attached to the reader, with
            // the detached flag false.
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = false
                )
            else -> current
        }
        else -> throwIfConnected(current, action)
    }

    /**
     * Cancels only the transaction with the matching id; other ids and non-transaction states are
     * left alone. Before the reader is running the transaction, it declines at once. While a
     * screen, fetch or init reply is pending, it records the reason for the reply handler to act
     * on. Once the reader runs the transaction it asks the reader to cancel, and during PIN entry
     * it marks the PIN state canceled by the app.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CancelTransaction
    ): ReaderState = when (current) {
        is TransactionReaderStates -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            // Example: a cancel during TransactionInitializing only sets scheduledFailure. When
            // code 1025 arrives, onInitTransaction turns it into TransactionCanceling with that
            // reason. Unlisted transaction states, such as validation or approval, are kept as
            // they are.
            when (this) {
                is State.TransactionStarted -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = null,
                    reason = action.reason,
                    showFailureMessage = action.showFailureMessage
                )

                is State.ShowingWaitingForInstallmentMessage -> State.ShowingWaitingForInstallmentMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    options = options,
                    message = message,
                    failure = action.reason
                )

                is State.WaitingForInstallment -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = null,
                    reason = action.reason
                )

                is State.WaitingForGratuity -> State.CancelGratuityRequested(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    requestType = requestType,
                    maxPercentage = maxPercentage,
                    allowCents = allowCents,
                    reason = action.reason
                )

                is State.ShowingGratuityErrorMessage -> State.ShowingGratuityErrorMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    requestType = requestType,
                    maxPercentage = maxPercentage,
                    allowCents = allowCents,
                    error = error,
                    message = message,
                    failure = action.reason
                )

                is State.GratuityErrorMessageShown -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = null,
                    reason = action.reason,
                    showFailureMessage = true
                )

                is State.FetchDescriptorsBatch -> State.FetchDescriptorsCanceled(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    reason = action.reason
                )

                is State.HasDescriptors -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = null,
                    reason = action.reason,
                    showFailureMessage = true
                )

                is State.TransactionFetchingCardState -> State.TransactionFetchingCardState(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    descriptors = descriptors,
                    context = context,
                    command = command,
                    scheduledFailure = action.reason
                )

                is State.TransactionInitializing -> State.TransactionInitializing(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    descriptors = descriptors,
                    context = context,
                    command = command,
                    scheduledFailure = action.reason
                )

                is State.TransactionInitialized -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.TransactionMessageFromReader -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.SelectPaymentApp -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.SelectingPaymentApp -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.PaymentAppSelected -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.PinEntrance -> State.PinEntranceCanceledByApp(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    digits = digits,
                    descriptors = descriptors,
                    context = context
                )

                is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByApp(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    digits = digits,
                    transactionConfig = transactionConfig
                )

                is State.SignatureCollecting -> State.SignatureCanceled(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    merchantInfo = merchantInfo,
                    payload = payload
                )

                else -> current
            }
        } ?: current
        else -> current
    }

    /**
     * Ready is reached through SwitchingToReady, and onDisplayText completes the move once the
     * text is shown. A second request while either switch is pending is ignored. Ready itself is
     * not accepted, so SetReady in Ready throws while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetReady
    ): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.WaitingForAmount -> State.SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.SwitchingToReady,
        is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * Mirrors SetReady: Configured or Ready switch to waiting for an amount via the display step.
     * WaitingForAmount itself is not accepted and throws while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetWaitingForAmount
    ): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.Ready -> State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.SwitchingToReady,
        is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * Ends the transaction cycle by going back to the startup tail. Battery stats are fetched with
     * the current stats, then card presence, and then Configured again.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.StopTransaction
    ): ReaderState = when (current) {
        is State.TransactionCompleted -> State.FetchingBatteryStats(
            info = current.info,
            configuration = current.configuration,
            stats = current.stats,
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * Ends the transaction once its last screen is confirmed: thank-you or payment-canceled, for
     * the same id. Wrong ids keep the state, and Disconnecting and Disconnected ignore the action.
     * Other states throw while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CompleteTransaction
    ): ReaderState = when (current) {
        is State.ThankYouMessageShown -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            State.TransactionCompleted(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction
            )
        } ?: current

        is State.PaymentCanceledMessageShown -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            State.TransactionCompleted(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction
            )
        } ?: current

        is State.TransactionApproved -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            // Only a detached approval completes here, as TransactionCompletedDetachedFromReader.
            // An approval still attached throws UnexpectedActionForState directly, even while
            // disconnected.
            if (isDetachedFromReader) {
                State.TransactionCompletedDetachedFromReader(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else throw UnexpectedActionForState(current, action)
        } ?: current

        is State.Disconnecting,
        is State.Disconnected -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * An update can begin only from Configured, through the SwitchingToUpdating screen.
     * onDisplayText then gives UpdateStarted.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetUpdating
    ): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToUpdating(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * Non-updating states ignore the action, and within Updating only UpdateStarted accepts it.
     * The status becomes InProgress only from Preparing, with empty results and the action's
     * commands and context. Started with any other status, the state is kept.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetInProgress
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> when (current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(
                    info = current.info,
                    stats = current.stats.copy(
                        updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                            results = emptyList(),
                            commands = action.commands,
                            context = action.context
                        )
                    ),
                    configuration = current.configuration
                )

                else -> current
            }

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * UpdateStarted fails with the action's error. Other update-reader states ignore it, and any
     * other Updating state throws while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetFailed
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateFailed(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                error = action.error
            )

            is UpdateReaderStates -> current

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * From Preparing, UpdateStarted is rebuilt with the same values, and other statuses keep the
     * state. UpdateFailed restarts with its stats as they are, so the update status in stats is
     * left as it was.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRestart
    ): ReaderState = when (current) {
        is State.UpdateStarted -> when (current.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            else -> current
        }

        is State.UpdateFailed -> State.UpdateStarted(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration
        )

        else -> current
    }

    /**
     * Only UpdateStarted enters batch mode; other Updating states throw while connected, and
     * non-updating states ignore it.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetBatch
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * Takes one command from UpdateBatch to UpdateBatching. The Response reducer routes replies
     * for this state to onUpdateBatchResponse, which returns to UpdateBatch.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRunCommand
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateBatching(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * Only UpdateBatch moves to UpdateRebooting with the reboot command. States of type
     * UpdateReaderStates.Rebooting turn a lost link into UpdateApplying and keep their state on
     * timeouts.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetRebooting
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateRebooting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * After the reboot, UpdateApplying becomes UpdateReconnecting. TransportReady in that state
     * goes to Unknown, so the reader is identified again.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateReconnect
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateApplying -> State.UpdateReconnecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * A reboot that takes too long closes the session. Every other state ignores the timeout.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRebootTimeout
    ): ReaderState = when (current) {
        is UpdateReaderStates.Rebooting -> State.Disconnecting()
        else -> current
    }

    /**
     * No transaction id is compared. A reader message state is reset to TransactionInitialized
     * with the action's transaction, and the message is cleared. Other states ignore it.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateTransaction
    ): ReaderState = when (current) {
        is State.TransactionMessageFromReader -> State.TransactionInitialized(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = action.transaction,
            descriptors = current.descriptors,
            context = current.context
        )

        else -> current
    }

    /**
     * Starts the offline path from auth-required or the fast contactless request, storing the
     * event. onOfflineAuthFinished (code 1032) then gives TransactionAuthOfflineAuthFinished, and
     * code 1154 gives TransactionOfflineTxCompleted. This action's parse step follows, then
     * TransactionApproved.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFinishOfflineAuth
    ): ReaderState = when (current) {
        is State.TransactionAuthRequired -> current.takeIf { it.transaction.id == action.id }?.run {
            State.TransactionAuthOfflineAuthFinishing(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                onlineAuthEvent = action.onlineAuthEvent
            )
        } ?: current

        is State.TransactionAuthFastContactlessRequestSent -> current.takeIf { it.transaction.id == action.id }?.run {
            State.TransactionAuthOfflineAuthFinishing(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                onlineAuthEvent = action.onlineAuthEvent
            )
        } ?: current

        else -> current
    }

    /**
     * Only TransactionOfflineTxCompleted with the same id moves on. The event is parsed into
     * receipt data and stored alongside the event. TransactionApproved then approves from this
     * state.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerParseOfflineOnlineAuth
    ): ReaderState = when (current) {
        is State.TransactionOfflineTxCompleted -> current.takeIf { it.transaction.id == action.id }?.run {
            // Only the first element of onlineAuthEvent is converted; the whole event is kept in
            // the new state.
            val receiptData: OfflineReceiptData = action.onlineAuthEvent[0].toOfflineReceiptData()
            State.TransactionAuthParseOnlineAuthEventDone(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                onlineAuthEvent = action.onlineAuthEvent,
                result = receiptData
            )
        } ?: current

        else -> current
    }
}
