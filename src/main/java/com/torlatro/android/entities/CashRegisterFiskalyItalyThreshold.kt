/*
 * Holds two day counts, errorInDays and warnInDays, built through the invokable companion; neither
 * value is range-checked or ordered.
 */
package com.torlatro.android.entities

interface CashRegisterFiskalyItalyThreshold {
    val errorInDays: Int
    val warnInDays: Int

    companion object : (Int, Int) -> CashRegisterFiskalyItalyThreshold {
        override fun invoke(errorInDays: Int, warnInDays: Int): CashRegisterFiskalyItalyThreshold =
            CashRegisterFiskalyItalyThresholdImpl(errorInDays, warnInDays)
    }
}
