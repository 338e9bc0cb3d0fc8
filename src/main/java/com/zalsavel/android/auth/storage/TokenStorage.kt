package com.zalsavel.android.auth.storage

import com.zalsavel.android.auth.model.OAuthTokens

/**
 * Keeps the signed-in user's tokens between runs of the app.
 */
interface TokenStorage {
    fun save(tokens: OAuthTokens)
    fun load(): OAuthTokens?
    fun clear()
}
