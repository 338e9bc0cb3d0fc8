/*
 * Internal data class backing CashRegisterFiskalyItaly; equality covers both the date and the
 * threshold.
 */
package com.torlatro.android.entities

internal data class CashRegisterFiskalyItalyImpl(
    override val credentialIssuedDate: String,
    override val threshold: CashRegisterFiskalyItalyThreshold
) : CashRegisterFiskalyItaly
