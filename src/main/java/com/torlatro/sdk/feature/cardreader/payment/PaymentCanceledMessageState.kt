/*
 * Marks a failing transaction state in which the canceled-payment message is displayed.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal interface PaymentCanceledMessageState : TransactionReaderStates.Failing {

    interface PaymentCanceledMessageShown : PaymentCanceledMessageState
}
