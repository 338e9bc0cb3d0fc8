/*
 * Lists the Payment and Refund scopes, and toString yields each constant's name unchanged.
 */
package com.torlatro.sdk.commons.network

enum class Scope {
    Payment,
    Refund;

    override fun toString(): String = when (this) {
        Payment -> "Payment"
        Refund -> "Refund"
    }
}
