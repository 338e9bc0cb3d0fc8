/*
 * Declares a Datecs card reader that implements the shared reader, multi-transport and
 * serial-number interfaces. It is built from a battery-level delegate, a connector, an outer
 * coroutine scope, a shared flow of payment events, a starting reader state with an optional
 * transaction id, and a transaction timeout. A private State snapshot pairs the reader state with
 * the last transaction id and an optional reboot timeout job. Actions cover payment validation,
 * signatures, card removal, on-reader messages, completion or cancellation, and software update
 * steps. Two assertion errors report an action or a reader response that arrives in a state that
 * cannot handle it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.UUID

/**
 * initialState and transactionId have no val, so they are constructor parameters only and are not
 * kept as properties; every other argument is stored as a private property.
 */
internal class DatecsReaderV3(
    private val batteryLevelDelegate: BatteryLevelDelegate,
    private val readerConnector: ReaderConnector,
    private val outerScope: CoroutineScope,
    private val paymentProcessor: MutableSharedFlow<PaymentEvent>,
    initialState: ReaderState,
    transactionId: UUID?,
    private val makeTransactionTimeout: MakeTransactionTimeout,
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

    /**
     * All fields are val, so changing state means building a new State instance; rebootTimeout
     * defaults to null, which means no reboot timeout job is held.
     */
    private class State(
        val readerState: ReaderState,
        val lastTransactionId: UUID?,
        val rebootTimeout: Job? = null,
    )

    // Actions driving the reader state machine; toString keeps only the action name and id
    sealed class Action {

        /**
         * Carries the full approved payload so that later steps can act on the validated
         * transaction without asking the reader again.
         */
        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String {
                return "SetTransactionValidated[$id]"
            }
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String {
                return "SetValidationFailed[$id]"
            }
        }

        /**
         * Unlike most transaction actions, this one holds the whole TransactionInfo rather than a
         * bare UUID, so its label reads the id through transaction.id.
         */
        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String {
                return "TransactionValidationRestart[${transaction.id}]"
            }
        }

        /**
         * A signature request bundles everything needed to carry on: the message and prompt to
         * show, the merchant details, and the approved payload.
         */
        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString(): String {
                return "TransactionRequireSignature[$id]"
            }
        }

        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString(): String {
                return "TransactionSignatureCollected[$id]"
            }
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String {
                return "TransactionSignatureFailed[$id]"
            }
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "GetCardStatus[$transactionId]"
            }
        }

        /**
         * This is the only transaction-step action whose label has no id, because it wraps a
         * RemoveCardCommand message instead of a UUID.
         */
        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString(): String {
                return "ShowRemoveCardMessage"
            }
        }

        class RemoveCard(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "RemoveCard[$transactionId]"
            }
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String, val readerPrompt: ReaderPrompt) : Action() {
            override fun toString(): String {
                return "ShowApprovedMessage[$transactionId]"
            }
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "SetApprovedMessageShown[$transactionId]"
            }
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString(): String {
                return "ShowThankYouMessage[$transactionId]"
            }
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString(): String {
                return "ShowPaymentCanceledMessage[$transactionId]"
            }
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "CompleteTransaction[$transactionId]"
            }
        }

        /**
         * showFailureMessage defaults to true, so a failure message is requested unless a caller
         * passes false explicitly.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : Action() {
            override fun toString(): String {
                return "CancelTransaction[$transactionId]"
            }
        }

        /**
         * A singleton object because it carries no data; every use shares one instance, so
         * matching it works by identity.
         */
        object StopTransaction : Action() {
            override fun toString(): String {
                return "StopTransaction"
            }
        }

        /**
         * Holds a ParametrisedCommand.Builder rather than a built command, so the command is not
         * yet built when this action is created.
         */
        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String {
                return "UpdateRunCommand"
            }
        }

        class SetUpdating(val message: String, val readerPrompt: ReaderPrompt) : Action() {
            override fun toString(): String {
                return "SetUpdating"
            }
        }

        /**
         * Unlike UpdateRunCommand, this holds commands that are already built, together with the
         * updater context that goes with them.
         */
        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext,
        ) : Action() {
            override fun toString(): String {
                return "UpdateSetInProgress"
            }
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString(): String {
                return "UpdateSetFailed"
            }
        }

        /**
         * The update actions that carry no data, this one and the ones that follow, are singleton
         * objects for the same reason as StopTransaction.
         */
        object UpdateSetBatch : Action() {
            override fun toString(): String {
                return "UpdateSetBatch"
            }
        }

        object UpdateRestart : Action() {
            override fun toString(): String {
                return "UpdateRestart"
            }
        }

        /**
         * Like UpdateRunCommand, this carries a command builder instead of a built command.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String {
                return "UpdateSetRebooting"
            }
        }

        object UpdateReconnect : Action() {
            override fun toString(): String {
                return "UpdateReconnect"
            }
        }

        /**
         * Fits with the optional rebootTimeout job that State holds while a reboot is pending.
         */
        object UpdateRebootTimeout : Action() {
            override fun toString(): String {
                return "UpdateRebootTimeout"
            }
        }
    }

    /**
     * Extends AssertionError, which is an Error and not an Exception, so a catch of Exception does
     * not intercept it; the message uses the action's short toString and the current state.
     */
    class UnexpectedActionForState(currentState: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $currentState")

    /**
     * Same pattern for reader responses, naming the CroneCommand and the reader state in which it
     * was not expected.
     */
    class UnexpectedResponseForState(currentState: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $currentState")
}
