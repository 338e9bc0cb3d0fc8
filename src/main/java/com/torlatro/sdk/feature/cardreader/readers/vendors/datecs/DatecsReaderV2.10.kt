package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.getReaders
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.readers.create
import kotlinx.coroutines.CoroutineDispatcher

class DatecsReaderV2(
    dispatcher: CoroutineDispatcher,
    override val address: String,
    override val token: String,
    override val color: ReaderColor,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    repository: ReaderTransportRepository,
    loop: EventsLoop = EventsLoop.getReaders(),
    initialState: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader, MultiTransportReader {
    /**
     * The address is part of the logger name, so logs from several connected readers can be told
     * apart.
     */
    private val logger = Log.forName("${DatecsReaderV2::class.simpleName}[$address]")

    /**
     * Requests never change state here. A command is sent only when the reader is in the state its
     * step expects; otherwise it is dropped with a debug log. The state moves on only when the
     * matching response arrives.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        val command = request.command
        when {
            // The pairing steps form a strict chain: StartPairing needs Unauthorized, then
            // ShareConfirm needs PairingStarted, ShareNonce needs ConfirmShared, DisplayCheckValue
            // needs NonceShared, and FinalizeBonding needs CheckValueConfirmed. A step sent out of
            // order is dropped.
            command is DatecsReaderCommand.StartPairing -> {
                if (current !is DatecsReader.State.Unauthorized) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.ShareConfirm -> {
                if (current !is DatecsReader.State.PairingStarted) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.ShareNonce -> {
                if (current !is DatecsReader.State.ConfirmShared) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.DisplayCheckValue -> {
                if (current !is DatecsReader.State.NonceShared) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.FinalizeBonding -> {
                if (current !is DatecsReader.State.CheckValueConfirmed) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            // Debug commands are sent in any state.
            command is DatecsReaderCommand.DebugCommand -> doSend(request.command)

            command is ManagerReaderCommand.GetInfo -> {
                if (current !is ReaderState.Unknown) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is ReaderConfigurator.Command.BatchCommand -> {
                if (current !is DatecsReader.State.ConfigurationBatch) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }
            command is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                if (current !is DatecsReader.State.FetchUpdateDescriptorsBatch) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsDescriptorsFetcherCommands.RunCommand -> {
                if (current !is DatecsReader.State.FetchDescriptorsBatch) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }
        }
        // A command that matches no branch is neither sent nor logged.
        return current
    }

    /**
     * Same gate as the branches above, with the required state given as a type argument: the
     * command is sent only when current is a T.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current is T) {
            doSend(command)
        } else {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }


    /**
     * Order matters here: while a batch or online-auth state is active, every response, even one
     * failing isValid, goes to that state's handler. The validity check and the command-code
     * dispatch only apply outside these states.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState {
        return when {
            current is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                onFetchUpdateDescriptorsResponse(current, response.request, response.response)
            }
            current is DatecsDescriptorsFetcherStates -> {
                onFetchDescriptorsResponse(current, response.request, response.response)

            }
            current is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(
                current,
                response.request,
                response.response
            )

            // Outside the batch states an invalid response is treated as a protocol breach and the
            // reader is disconnected rather than the response being skipped.
            !response.response.isValid -> {
                logger.d("Not valid command received: ${response.response}")
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }

            // Dispatch on the command code sent by the reader
            else -> when (response.response.command) {
                257 -> onDeviceInfo(current, response.response)
                258 -> onCardStatus(current, response.response)
                1025 -> onInitTransaction(current, response.response)
                1281 -> onDisplayText(current, response.response)
                1154 -> onTransactionCompleted(current, response.response)
                1029 -> onCaptureGratuity(current, response.response)
                33186 -> onTryOtherInterface(current, response.response)
                33185 -> onTryOtherCard(current, response.response)
                33172 -> onCardRemoved(current, response.response)
                1153 -> onOnlineAuthRequired(current, response.response)
                1155 -> onOnlinePinCompleted(current, response.response)
                1027 -> onTransactionCanceled(current, response.response)
                33182 -> onDeviceCvmRequired(current, response.response)
                1178 -> onPinEntranceStarted(current, response.response)
                1180 -> onPinEntranceCanceled(current, response.response)
                1183 -> onPinDigitEntered(current, response.response)
                2049 -> onStartPairing(current, response.response)
                2050 -> onConfirmShared(current, response.response)
                2051 -> onNonceShared(current, response.response)
                2052 -> onDisplayCheckValue(current, response.response)
                2053 -> onFinalizeBonding(current, response.response)
                32932 -> onCompletePairing(current, response.response)
                33431 -> onChargeStateChanged(current, true)
                33432 -> onChargeStateChanged(current, false)
                33171 -> onCardPresented(current, CardPresenceState.CardInserted)
                33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
                33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
                else -> {
                    logger.e("Unknown command received: ${response.response}")
                    current
                }
            }
        }
    }

    /**
     * With Unauthorized the key is first verified. After pairing it is applied to the transport at
     * once, and the state goes to Unknown. Every other state ignores the key.
     */
    private fun reduce(current: ReaderState, encryption: Action.SetEncryption): ReaderState = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
        is DatecsReader.State.PairingFinished -> {
            setTransportEncryption(encryption.encryption)
            DatecsReader.State.Unknown
        }
        else -> current
    }

    /**
     * An invalid key only moves an Unauthorized reader to Invalid. Any other state is passed to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
        else -> throwIfConnected(current, invalid)
    }

    /**
     * A timeout on a fast-contactless transaction keeps the approval payload in a failed-finish
     * state instead of disconnecting. If no approval payload exists yet, there is nothing to keep,
     * so the reader disconnects.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState = when {
        current is DatecsReader.State.TransactionAuthBatchWaiting -> {
            if (current.approvedPayload != null) {
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        // When the approved message fails to show, only a fast-contactless transaction moves to
        // its own failure state. Any other transaction disconnects.
        current is DatecsReader.State.DisplayApprovedMessage -> {
            if (current.isFastContactlessTx()) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        // Disconnected and Rebooting are kept as they are, so a late timeout does not start
        // another disconnect.
        current is ReaderState.Disconnected -> current
        current is UpdateReaderStates.Rebooting -> current
        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * A command that could not be sent is handled exactly like a timeout. Both reducers must stay
     * in step.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState = when {
        current is DatecsReader.State.TransactionAuthBatchWaiting -> {
            if (current.approvedPayload != null) {
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        current is DatecsReader.State.DisplayApprovedMessage -> {
            if (current.isFastContactlessTx()) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        current is ReaderState.Disconnected -> current
        current is UpdateReaderStates.Rebooting -> current
        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * Configuration can start only from NotConfigured. A repeated start in any other state is
     * ignored.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState =
        if (current is DatecsReader.State.NotConfigured) {
            DatecsReader.State.ConfigurationStarting(
                current.info,
                start.message,
                start.context
            )
        } else {
            current
        }

    /**
     * A new batch always begins with an empty list, so nothing collected by an earlier batch
     * carries over into it. Follow-up batches start from ConfigurationResult.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when {
        current is DatecsReader.State.ConfigurationStarted -> {
            DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                emptyList(),
                batch.context
            )
        }
        current is DatecsReader.State.ConfigurationResult -> {
            DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                emptyList(),
                batch.context
            )
        }
        else -> current
    }

    /**
     * Failure is accepted from any of the four configuration phases. In every other state it is
     * ignored and not passed to throwIfConnected.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        return when {
            current is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            current is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            current is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            current is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            else -> current
        }
    }

    private fun reduce(
        current: ReaderState,
        command: Action.FinishConfigurationCommand
    ): ReaderState = when {
        current is DatecsReader.State.ConfigurationResult -> {
            DatecsReader.State.ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
            )
        }
        else -> current
    }

    /**
     * From ConfigurationStarted, done skips the batch phases entirely. In both cases the next step
     * is fetching update descriptors.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState = when {
        current is DatecsReader.State.ConfigurationCommunicationFinished -> {
            DatecsReader.State.FetchUpdateDescriptors(
                current.info,
                done.configuration
            )
        }
        current is DatecsReader.State.ConfigurationStarted -> {
            DatecsReader.State.FetchUpdateDescriptors(
                current.info,
                done.configuration
            )
        }
        else -> throwIfConnected(current, done)
    }

    private fun reduce(
        current: ReaderState,
        result: Action.ConfigurationBatchResult
    ): ReaderState = when {
        // Results are accepted only while a batch is in flight.
        current is DatecsReader.State.ConfigurationBatch -> {
            DatecsReader.State.ConfigurationResult(
                current.info,
                current.configurationContext,
                result.result,
                result.context
            )
        }
        else -> throwIfConnected(current, result)
    }

    /**
     * Only a finished failure returns the reader to NotConfigured, keeping its info so
     * configuration can be retried.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState =
        when {
            current is DatecsReader.State.ConfigurationFailed -> {
                DatecsReader.State.NotConfigured(current.info)
            }
            else -> throwIfConnected(current, state)
        }

    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState =
        when {
            current is DatecsReader.State.FetchUpdateDescriptors -> {

                // The new batch starts with an empty list, as with configuration batches.
                DatecsReader.State.FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )

            }
            else -> throwIfConnected(current, batch)
        }

    /**
     * Done is accepted with or without a batch having run. The new stats hold only the ICC
     * versions from done.status.
     */
    private fun reduce(
        current: ReaderState,
        done: Action.UpdateDescriptorsDone
    ): ReaderState = when {
        current is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(iccVersions = done.status)
            )
        }
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(iccVersions = done.status)
            )
        }
        else -> throwIfConnected(current, done)
    }

    /**
     * A descriptor fetch failure reuses the configuration failure path, so it ends the same way a
     * configuration error does.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.UpdateDescriptorsFailed
    ): ReaderState = when {
        current is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
        }
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
        }
        else -> throwIfConnected(current, failed)
    }

}
