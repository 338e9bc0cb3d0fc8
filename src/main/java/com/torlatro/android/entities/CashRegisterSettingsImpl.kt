/*
 * Internal data class backing CashRegisterSettings; either nullable field may stay null.
 */
package com.torlatro.android.entities

internal data class CashRegisterSettingsImpl(
    override val tss: TssOptInOut,
    override val fiskalyItaly: CashRegisterFiskalyItaly?,
    override val status: CashRegisterStatus?
) : CashRegisterSettings
