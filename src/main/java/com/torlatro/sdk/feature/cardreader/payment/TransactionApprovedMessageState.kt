/*
 * Marker states for the approved-message stage; the manager schedules the shown command when it
 * sees ShowingApprovedMessage.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal interface TransactionApprovedMessageState : TransactionReaderStates.ApprovedMessage {

    interface ApprovedMessageShown : TransactionApprovedMessageState

    interface ShowingApprovedMessage : TransactionApprovedMessageState

}
