/*
 * Two-state enum used as CashRegisterSettings.status, which may also be null.
 */
package com.torlatro.android.entities

enum class CashRegisterStatus {
    OPT_IN,
    OPT_OUT
}
