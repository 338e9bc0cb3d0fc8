/*
 * Defines a read-only pairing of a credential date, kept as a plain unparsed String, with a
 * threshold.
 */
package com.torlatro.android.entities

interface CashRegisterFiskalyItaly {
    val credentialIssuedDate: String
    val threshold: CashRegisterFiskalyItalyThreshold

    /**
     * The companion is a function type, so CashRegisterFiskalyItaly(date, threshold) returns the
     * internal data class.
     */
    companion object : (String, CashRegisterFiskalyItalyThreshold) -> CashRegisterFiskalyItaly {
        override fun invoke(credentialIssuedDate: String, threshold: CashRegisterFiskalyItalyThreshold): CashRegisterFiskalyItaly =
            CashRegisterFiskalyItalyImpl(credentialIssuedDate, threshold)
    }
}
