/*
 * Mutable auth settings whose token provider falls back to DefaultAuthProvider when no
 * tokenProvider is set.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.ScopeProvider
import com.torlatro.sdk.core.auth.TokenProvider
import com.torlatro.sdk.core.auth.defaultScopeProvider

class AuthConfig internal constructor() : AuthConfigType {
    var clientId: String? = null
    var redirectUrl: String? = null
    var tokenProvider: TokenProvider? = null
    var scopeProvider: ScopeProvider = defaultScopeProvider

    /**
     * Evaluates DefaultAuthProvider() on every call while tokenProvider is null, so the fallback
     * is not cached.
     */
    internal fun getProvider(): TokenProvider = tokenProvider ?: DefaultAuthProvider()
}
