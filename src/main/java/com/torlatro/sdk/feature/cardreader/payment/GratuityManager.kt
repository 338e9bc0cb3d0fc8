/*
 * Declares the reader-state contract for the gratuity step of a card payment: the commands a
 * gratuity flow can issue and the state interfaces it can be in. Commands form a sealed hierarchy
 * of ReaderCommand, so a when over them can be exhaustive. Most nested states reach
 * RequestingGratuity through State, while a few hook into other transaction reader states instead.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity.GratuityNotSupported
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity.GratuityValueInvalid
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import java.util.UUID

internal interface GratuityManager : ReaderStateManager {

    /**
     * Reported status of a gratuity
     */
    enum class GratuityStatus {
        /**
         * Outcome carried by GratuityProvided alongside the gratuity amount.
         */
        Ok, Timeout, Canceled, GeneralError
    }

    sealed class Command : ReaderCommand {

        /**
         * Unlike RequestInAppGratuity, it also carries a ParametrisedCommand builder;
         * maxPercentage and allowCents travel with the request type.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder
        ) : Command() {
            override fun toString(): String = "GratuityManager.RequestGratuity($requestType}"
        }

        class RequestInAppGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean
        ) : Command() {
            override fun toString(): String = "GratuityManager.RequestInAppGratuity($requestType}"
        }

        /**
         * Carries the whole transaction, which toReaderCommand fills from the validator's new
         * value for Valid and Skipped results.
         */
        class SetGratuityValue(
            val transaction: TransactionInfo
        ) : Command() {
            override fun toString(): String = "GratuityManager.SetGratuityValue"
        }

        /**
         * message holds the translated title while error carries the body; ShowAmountError has the
         * same shape.
         */
        class ShowErrorMessage(
            val transactionId: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt
        ) : Command() {
            override fun toString(): String = "GratuityManager.ShowErrorMessage($error)"
        }

        /**
         * CancelGratuity and Failed carry the same fields, an id and a failure reason;
         * toReaderCommand only builds Failed.
         */
        class CancelGratuity(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Command() {
            override fun toString(): String = "GratuityManager.CancelGratuity"
        }

        class Failed(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Command() {
            override fun toString(): String = "GratuityManager.Failed"
        }

        class ShowAmountError(
            val transactionId: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt
        ) : Command() {
            override fun toString(): String = "GratuityManager.ShowAmountError($error)"
        }

        class CloseTippingAmountError(
            val transactionId: UUID
        ) : Command() {
            override fun toString(): String = "GratuityManager.CloseTippingAmountError"
        }
    }

    /**
     * Every State is also a RequestingGratuity, so code matching that state sees these too.
     */
    interface State : RequestingGratuity {

        interface WaitingForGratuity : State {
            val tippingEvent: TippingEvent?
        }

        interface TippingAmountErrorReceived : State {
            val error: TippingEventTagError?
            val style: TippingEventTagStyle?
        }

        /**
         * Extends GratuityValueInvalid rather than State.
         */
        interface ShowingError : GratuityValueInvalid

        /**
         * Extends TransactionReaderStates directly, outside the RequestingGratuity hierarchy; the
         * completed event may be null.
         */
        interface HasGratuityValue : TransactionReaderStates {
            val tippingCompletedEvent: TippingCompletedEvent?
        }

        interface GratuityTypeNotSupported : GratuityNotSupported

        /**
         * Extends RequestingGratuity directly rather than State.
         */
        interface CancelGratuityRequested : RequestingGratuity

        /**
         * Final gratuity amount with its status; as in HasGratuityValue, the completed event may
         * be null.
         */
        interface GratuityProvided : State {
            val gratuity: Long
            val status: GratuityStatus
            val tippingCompletedEvent: TippingCompletedEvent?
        }
    }

}
