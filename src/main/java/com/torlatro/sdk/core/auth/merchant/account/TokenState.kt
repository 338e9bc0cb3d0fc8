/*
 * Token states; only Valid carries a token, which tokenOrNull exposes; the others give null.
 */
package com.torlatro.sdk.core.auth.merchant.account

sealed interface TokenState {
    val tokenOrNull: String?
        get() = (this as? Valid)?.token

    class NoToken : TokenState
    class UpdateFailed : TokenState
    data class Valid(val token: String) : TokenState
}
