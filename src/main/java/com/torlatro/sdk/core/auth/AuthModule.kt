package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.Module

/**
 * Holds the tokens that a host-app token provider supplies, refreshing them when they expire.
 */
interface AuthModule : AuthStateProvider, Module {

    /**
     * Tokens for [scope]; with [forceRefresh] the held ones are discarded first. Null when no
     * token can be had.
     */
    suspend fun getAccessToken(scope: Scope, forceRefresh: Boolean): OAuthTokens?

    /**
     * Signs in with the tokens of the provider, or with [token] when given.
     */
    suspend fun login(token: String? = null): Boolean

    suspend fun logout()

    companion object {
        val TYPE: Class<AuthModule> = AuthModule::class.java
    }
}
