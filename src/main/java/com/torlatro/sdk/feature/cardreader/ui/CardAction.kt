/*
 * Declares the card payment and refund contracts shared by the action classes. CardPayment lists
 * what a payment needs: amount, reference, processing mode, reader properties, tipping and
 * installments. CardRefund adds a validate step that fails when no payment reference id is set.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.Payment
import com.torlatro.sdk.features.Refund

sealed interface CardAction : Action {

    interface CardPayment : CardAction, Payment {

        /**
         * CardReaderAction.Payment fixes this to ONLINE, while OfflinePayment takes it as a
         * constructor parameter.
         */
        val processingMode: ProcessingMode

        val amount: Long

        val readerPaymentProperties: ReaderPaymentProperties

        val reference: TransactionReference

        val tippingConfiguration: InternalTippingConfiguration?

        val enableInstallments: Boolean

        val hasAlternatives: Boolean
    }

    interface CardRefund : CardAction, Refund {

        val paymentReferenceId: String?

        val refundReference: TransactionReference

        val amount: Long

        override fun validate(): Result<Unit> {
            // Only null fails here, so an empty string passes. The failure comes back as a Result
            // value, not as a thrown exception.
            if (paymentReferenceId == null) {
                return Result.failure(IllegalArgumentException("paymentReferenceId must be set"))
            }
            return Result.success(Unit)
        }
    }
}
