package com.zalsavel.android.auth

/**
 * What the sign-in page is opened for: its prompt, the scopes asked for and, optionally, the only
 * account that may sign in.
 */
class OAuthUriSpec(val type: OAuthUriType, val scopes: List<String>, val loginHint: String? = null)
