/*
 * Internal data class backing the threshold interface, compared by both day counts.
 */
package com.torlatro.android.entities

internal data class CashRegisterFiskalyItalyThresholdImpl(
    override val errorInDays: Int,
    override val warnInDays: Int
) : CashRegisterFiskalyItalyThreshold
