/*
 * Internal data class backing CashRegisterTss, equal when the versions are equal.
 */
package com.torlatro.android.entities

internal data class CashRegisterTssImpl(
    override val version: TssVersion
) : CashRegisterTss
