package com.torlatro.sdk.core.auth

/**
 * Supplies the connection token of the merchant account; the SDK validates it and retries on
 * failure. Either form may be given to customAuth.
 */
sealed interface ConnectionTokenProvider : TokenProvider

interface ConnectionTokenProviderSuspending : ConnectionTokenProvider {
    suspend fun provideTokens(): ConnectionTokenProviderResult
}

interface ConnectionTokenProviderAsync : ConnectionTokenProvider {
    /**
     * Must call exactly one of the callback's methods, once.
     */
    fun provideTokens(callback: ConnectionTokenProviderCallback)
}

interface ConnectionTokenProviderCallback {
    fun onSuccess(token: ConnectionOAuthToken)
    fun onFailure(exception: TokenRetrievalException)
}

sealed class ConnectionTokenProviderResult {
    data class Success(val token: ConnectionOAuthToken) : ConnectionTokenProviderResult()
    data class Failure(val exception: TokenRetrievalException) : ConnectionTokenProviderResult()
}

/**
 * A blank or null access token counts as no token.
 */
data class ConnectionOAuthToken(val accessToken: String?)

class TokenRetrievalException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
