/*
 * Pairs a card type with an installment count under an id, and the short constructor draws a
 * random UUID.
 */
package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

class InstallmentOption(val id: UUID, val cardType: CardType, val installments: Int) {
    constructor(cardType: CardType, installments: Int) : this(UUID.randomUUID(), cardType, installments)

    override fun toString(): String {
        return "InstallmentOption($cardType, $installments)"
    }
}
