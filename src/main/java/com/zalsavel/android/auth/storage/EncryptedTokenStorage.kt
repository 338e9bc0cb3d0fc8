/*
 * Serialises the tokens into one JSON object, encrypts its UTF-8 bytes with the crypto manager and
 * stores the result Base64-encoded under a single preferences key; load runs the same steps in
 * reverse. All tokens live in that one entry, so each save replaces the earlier tokens and clear
 * removes them together.
 */
package com.zalsavel.android.auth.storage

import android.content.Context
import android.util.Base64
import com.zalsavel.android.auth.model.OAuthTokens
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the tokens in the app's private preferences, encrypted by [cryptoManager]. Tokens that
 * can no longer be decrypted (the key is gone) read as none.
 */
class EncryptedTokenStorage(context: Context, private val cryptoManager: AndroidKeystoreCryptoManager) : TokenStorage {

    private val preferences = context.getSharedPreferences("zalsavel_auth_tokens", Context.MODE_PRIVATE)

    override fun save(tokens: OAuthTokens) {
        // The expiry goes in as epoch milliseconds and the scopes as a JSON array, the forms load
        // reads back with getLong and getJSONArray.
        val json = JSONObject()
            .put("access_token", tokens.accessToken)
            .put("refresh_token", tokens.refreshToken)
            .put("expires_at", tokens.expirationDate.time)
            .put("scopes", JSONArray(tokens.scopes))
        val sealed = cryptoManager.encrypt(json.toString().toByteArray())
        // NO_WRAP matches the flag load decodes with; apply updates the in-memory preferences at
        // once and writes to disk in the background.
        preferences.edit().putString(KEY_TOKENS, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
    }

    override fun load(): OAuthTokens? {
        // With no stored entry this returns null without calling the crypto manager.
        val sealed = preferences.getString(KEY_TOKENS, null) ?: return null
        // Any exception from Base64, decryption or a missing or mistyped JSON field gives null,
        // and the stored entry is kept.
        return runCatching {
            val json = JSONObject(String(cryptoManager.decrypt(Base64.decode(sealed, Base64.NO_WRAP))))
            val scopes = json.getJSONArray("scopes")
            OAuthTokens(
                accessToken = json.opt("access_token") as String?,
                refreshToken = json.opt("refresh_token") as String?,
                expirationDate = Date(json.getLong("expires_at")),
                scopes = List(scopes.length()) { scopes.getString(it) }
            )
        }.getOrNull()
    }

    override fun clear() {
        preferences.edit().remove(KEY_TOKENS).apply()
    }

    private companion object {
        const val KEY_TOKENS = "tokens"
    }
}
