package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope

/**
 * Maps an SDK scope to the OAuth scopes a token for it must carry.
 */
fun interface ScopeProvider {
    fun scopes(scope: Scope): Array<String>
}

val defaultScopeProvider = ScopeProvider { scope ->
    when (scope) {
        Scope.Payment -> arrayOf("READ:PAYMENT", "WRITE:PAYMENT", "READ:USERINFO")
        Scope.Refund -> arrayOf("READ:PAYMENT", "WRITE:PAYMENT", "WRITE:REFUND", "READ:USERINFO")
    }
}
