package com.torlatro.android.entities

/**
 * Whether the organization signs its cash register with a technical security system, and which.
 */
sealed class TssOptInOut {
    data class OptIn(val tss: CashRegisterTss) : TssOptInOut()
    object OptOut : TssOptInOut()
}
