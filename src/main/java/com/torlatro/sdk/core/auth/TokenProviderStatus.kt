package com.torlatro.sdk.core.auth

/**
 * Whether the account's token provider last supplied a token the backend accepted.
 */
enum class TokenProviderStatus {
    VALID_TOKEN,
    INVALID_TOKEN,
    NO_TOKEN,
}
