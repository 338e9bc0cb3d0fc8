/*
 * Each OAuthUriType carries its prompt string: login, verify or signup.
 */
package com.zalsavel.android.auth

enum class OAuthUriType(val prompt: String) {
    LOGIN("login"),
    VERIFY("verify"),
    SIGNUP("signup")
}
