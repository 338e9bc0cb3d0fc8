package com.zalsavel.android.auth

/**
 * Where the signed-in session stands, as reported to the auth state listeners.
 */
enum class AuthState {
    INITIALIZING,
    LOGGING_IN,
    LOGGED_IN,
    LOGGING_OUT,
    LOGGED_OUT
}
