/*
 * Declares an optional token provider status that a config may expose.
 */
package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.auth.TokenProviderStatus

interface TokenProvider {
    val tokenProviderStatus: TokenProviderStatus?
}
