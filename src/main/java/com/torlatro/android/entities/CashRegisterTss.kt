/*
 * Wraps a single TssVersion; calling the companion like a constructor returns CashRegisterTssImpl.
 */
package com.torlatro.android.entities

interface CashRegisterTss {
    val version: TssVersion

    companion object : (TssVersion) -> CashRegisterTss {
        override fun invoke(version: TssVersion): CashRegisterTss =
            CashRegisterTssImpl(version)
    }
}
