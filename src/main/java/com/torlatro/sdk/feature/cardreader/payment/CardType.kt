/*
 * Card type choice; toString spells out each constant's own name.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * Type of a card.
 */
public enum class CardType {
    Debit,
    Credit,
    Any;

    override fun toString(): String {
        return when (this) {
            Debit -> "Debit"
            Credit -> "Credit"
            Any -> "Any"
        }
    }
}
