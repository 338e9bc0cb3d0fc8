/*
 * Declares the states a card reader reports during a payment, as interfaces that each expose the
 * data of one step. Every state except ReadyForTransaction extends ReaderState.InTransaction
 * through TransactionReaderStates and so carries the transaction. Some states also add their own
 * data: gratuity limits, installment options, descriptors, PIN digit counts, the transaction
 * config and the approved payload.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

internal interface TransactionReaderStates : ReaderState.InTransaction {

    /**
     * Shared by every nested state except ReadyForTransaction.
     */
    val transaction: TransactionInfo

    /**
     * Extends ReaderState directly rather than TransactionReaderStates, so it has no transaction
     * and carries only reader info and stats.
     */
    interface ReadyForTransaction  : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface TransactionStarted  : TransactionReaderStates

    interface RequestingGratuity  : TransactionReaderStates {

        val allowCents: Boolean
        val maxPercentage: Int
        val requestType: GratuityRequestType

        /**
         * Inherits allowCents, maxPercentage and requestType from RequestingGratuity.
         */
        interface GratuityNotSupported : RequestingGratuity
        /**
         * Unlike GratuityNotSupported, this and GratuityValueInvalid extend
         * TransactionReaderStates directly, so they carry the transaction, the error and their own
         * requestType, but not allowCents or maxPercentage.
         */
        interface TippingAmountError  : TransactionReaderStates {
            val error: GratuityValueError
            val requestType: GratuityRequestType
        }

        interface GratuityValueInvalid  : TransactionReaderStates {
            val error: GratuityValueError
            val requestType: GratuityRequestType
        }
    }

    interface SelectingInstallment  : TransactionReaderStates {
        val options: List<InstallmentOption>
    }

    interface HasFinalAmount  : TransactionReaderStates
    interface FetchingDescriptors  : TransactionReaderStates
    interface HasDescriptors  : TransactionReaderStates {
        val descriptors: List<ByteArray>
    }

    interface Preparing  : TransactionReaderStates
    interface SelectingAccessibilityMode  : TransactionReaderStates {
        val configs: List<AccessibilityModeConfig>
        val mode: AccessibilityModeType
    }

    interface PinEntrance  : TransactionReaderStates {
        val digits: Int
    }

    /**
     * Adds nothing to PinEntrance, so an `is PinEntrance` check also matches this state; test for
     * it first wherever the two must be told apart.
     */
    @Suppress("EmptyClassBlock")
    interface OnlinePinEntrance  : PinEntrance

    interface WrongPin  : TransactionReaderStates {
        val lastAttempt: Boolean
    }

    interface Authorizing  : TransactionReaderStates {
        val transactionConfig: TransactionConfig
    }

    interface Validating  : TransactionReaderStates {
        val transactionConfig: TransactionConfig
        /**
         * Only Validating and Approved expose this flag.
         */
        val isDetachedFromReader: Boolean
    }

    interface SignatureRequired  : TransactionReaderStates {
        val merchantInfo: MerchantInfo
        val payload: TransactionApprovedPayload
        val transactionConfig: TransactionConfig
    }

    interface Approved  : TransactionReaderStates {
        val payload: TransactionApprovedPayload
        val transactionConfig: TransactionConfig
        val isDetachedFromReader: Boolean
    }

    interface Declined  : TransactionReaderStates {
        val reason: TransactionFailureReason
        /**
         * Nullable here and in Completing, unlike the other states that carry a config, so code
         * reading these two states must handle a missing config.
         */
        val transactionConfig: TransactionConfig?
    }

    interface ApprovedMessage  : TransactionReaderStates {
        val payload: TransactionApprovedPayload
        val transactionConfig: TransactionConfig
    }

    interface RemoveCard  : TransactionReaderStates {
        val payload: TransactionApprovedPayload
        val transactionConfig: TransactionConfig
    }

    interface Completing  : TransactionReaderStates {
        val payload: TransactionApprovedPayload
        val transactionConfig: TransactionConfig?
    }

    interface Failing  : TransactionReaderStates {
        val reason: TransactionFailureReason
    }

    interface Completed  : TransactionReaderStates

}
