/*
 * Supplies tokens for the given scopes from a suspend call that returns them directly.
 */
package com.torlatro.sdk.core.auth

interface PayPalUatTokenProviderSuspending : TokenProvider {
    suspend fun provideTokens(scopes: Array<String>, isRetryAfter401: Boolean): PayPalUatOAuthTokens
}
