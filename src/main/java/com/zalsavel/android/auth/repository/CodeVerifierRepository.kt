package com.zalsavel.android.auth.repository

import android.content.Context

/**
 * Keeps each sign-in's PKCE code verifier under its key in the app's private preferences, so a
 * redirect that arrives after the process was restarted can still be exchanged.
 */
class CodeVerifierRepository(context: Context) {

    private val preferences = context.getSharedPreferences("zalsavel_auth_pkce", Context.MODE_PRIVATE)

    fun put(key: String, verifier: String) {
        preferences.edit().putString(key, verifier).commit()
    }

    fun get(key: String): String? = preferences.getString(key, null)

    fun delete(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
