/*
 * Reader states of the remove-card step, each extending a phase in TransactionReaderStates:
 * approved message, remove card, or completing.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal interface RemoveCardState {
    interface ShownRemoveCardApprovedWithTip: TransactionReaderStates.RemoveCard
    interface WaitingCardStatus: TransactionReaderStates.ApprovedMessage
    interface CardStatus: TransactionReaderStates.RemoveCard
    interface RemoveCardMessageShown: TransactionReaderStates.RemoveCard
    interface CardIsRemoved: TransactionReaderStates.Completing
}
