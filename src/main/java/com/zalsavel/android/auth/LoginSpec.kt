package com.zalsavel.android.auth

/**
 * A sign-in: in the browser with [scopes] (only as [enforcedUserAccount] when given), or, when
 * [token] is given, with that refresh token the app already holds, without a browser.
 */
class LoginSpec(
    val scopes: List<String> = emptyList(),
    val enforcedUserAccount: String? = null,
    val token: String? = null
)
