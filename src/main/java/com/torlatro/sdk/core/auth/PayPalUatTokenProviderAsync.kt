/*
 * Supplies tokens for the given scopes asynchronously and delivers them to the callback.
 */
package com.torlatro.sdk.core.auth

interface PayPalUatTokenProviderAsync : TokenProvider {
    fun provideTokens(scopes: Array<String>, isRetryAfter401: Boolean, callback: (PayPalUatOAuthTokens) -> Unit)
}
