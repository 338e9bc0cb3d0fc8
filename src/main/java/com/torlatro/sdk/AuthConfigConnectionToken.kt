/*
 * Auth settings built around a caller-supplied ConnectionTokenProvider, which must be assigned
 * before the provider is read.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.ConnectionTokenProvider
import com.torlatro.sdk.core.auth.ScopeProvider
import com.torlatro.sdk.core.auth.TokenProvider
import com.torlatro.sdk.core.auth.defaultScopeProvider

class AuthConfigConnectionToken internal constructor() : AuthConfigType {
    internal var authConfiguration: AuthConfiguration? = null
    var tokenProvider: ConnectionTokenProvider? = null
    internal var scopeProvider: ScopeProvider = defaultScopeProvider

    /**
     * Throws AssertionError instead of falling back when tokenProvider is null; the
     * ConnectionTokenProvider is returned as a TokenProvider.
     */
    internal fun getProvider(): TokenProvider = tokenProvider ?: throw AssertionError("tokenProvider must be set")
}
