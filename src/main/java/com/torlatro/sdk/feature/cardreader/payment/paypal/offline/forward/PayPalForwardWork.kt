/*
 * Identifies one stored transaction to forward by its local id and tags it as approved or
 * declined. Each subclass fixes its type string from the companion constants.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward

sealed interface PayPalForwardWork {

    val localTransactionId: String
    val type: String

    data class ApprovedPayment(
        override val localTransactionId: String
    ) : PayPalForwardWork {
        override val type: String = FORWARD_WORK_TYPE_APPROVED
    }

    data class DeclinedPayment(
        override val localTransactionId: String
    ) : PayPalForwardWork {
        override val type: String = FORWARD_WORK_TYPE_DECLINED
    }

    companion object {
        const val FORWARD_WORK_TYPE_APPROVED = "Approved"
        const val FORWARD_WORK_TYPE_DECLINED = "Declined"
    }
}
