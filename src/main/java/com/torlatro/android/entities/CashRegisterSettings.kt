/*
 * Groups a required tss value with an optional fiskalyItaly block and an optional status; calling
 * the companion with all three builds CashRegisterSettingsImpl.
 */
package com.torlatro.android.entities

interface CashRegisterSettings {
    val tss: TssOptInOut
    val fiskalyItaly: CashRegisterFiskalyItaly?
    val status: CashRegisterStatus?

    companion object : (TssOptInOut, CashRegisterFiskalyItaly?, CashRegisterStatus?) -> CashRegisterSettings {
        override fun invoke(tss: TssOptInOut, fiskalyItaly: CashRegisterFiskalyItaly?, status: CashRegisterStatus?): CashRegisterSettings =
            CashRegisterSettingsImpl(tss, fiskalyItaly, status)
    }
}
