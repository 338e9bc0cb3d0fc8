package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

/**
 * Datecs-specific reader states; each one implements a GratuityManager state interface, so the
 * shared gratuity flow can handle it.
 */
interface DatecsReader : Reader {

    /**
     * Every state here overrides toString to return only its name, so logging a state never prints
     * reader info, stats, transaction details, amounts or messages.
     */
    sealed class State : ReaderState {

        /**
         * tippingCompletedEvent defaults to null and stays absent unless the caller passes one.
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
         * Unlike CancelGratuityRequested, this implements only the plain GratuityManager.State, so
         * a match on the nested GratuityManager.State subtypes will not catch it.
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

        class GratuityErrorMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val error: GratuityValueError
        ) : GratuityManager.State.ShowingError {

            override fun toString(): String {
                // This when is used as a value and has no else branch, so adding a
                // GratuityValueError subtype stops compilation until it gets a label here.
                val error = when (error) {
                    is GratuityValueError.TooHigh -> "TooHigh"
                    is GratuityValueError.TooLow -> "TooLow"
                }
                // Only the error kind is added, e.g. "GratuityErrorMessageShown[TooHigh]"; the
                // other fields stay out of the string.
                return "GratuityErrorMessageShown[$error]"
            }
        }

        /**
         * Also a TransactionReaderStates.RequestingGratuity.GratuityValueInvalid, so the same
         * object can be matched either as a gratuity manager state or as a transaction reader
         * state.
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
         * Like TippingAmountErrorReceived, this holds a CroneCommand, and it is also a
         * TransactionReaderStates.RequestingGratuity.TippingAmountError.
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
            val command: CroneCommand,
            val readerPrompt: ReaderPrompt? = null
        ) : GratuityManager.State, TransactionReaderStates.RequestingGratuity.TippingAmountError {

            override fun toString(): String = "ShowingTippingAmountError"
        }

        /**
         * The error and style tags default to null, so this state can be built with neither of
         * them set.
         */
        class TippingAmountErrorReceived(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val command: CroneCommand,
            override val error: TippingEventTagError? = null,
            override val style: TippingEventTagStyle? = null
        ) : GratuityManager.State.TippingAmountErrorReceived {

            override fun toString(): String = "TippingAmountErrorReceived"
        }
    }
}
