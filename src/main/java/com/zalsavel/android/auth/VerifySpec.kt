package com.zalsavel.android.auth

/**
 * Asks the signed-in user to confirm who they are again in the browser.
 */
class VerifySpec(val scopes: List<String> = emptyList())
