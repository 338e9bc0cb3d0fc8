/*
 * Serializable token response that maps snake_case JSON keys onto OAuthTokensInternal, notes when
 * it was created locally, and lazily decodes the access token as a JWT.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.dto.Jwt
import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.extensions.safe
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class OAuthTokens(
    @SerialName("access_token")
    override val accessToken: String?,
    @SerialName("refresh_token")
    override val refreshToken: String?,

    @SerialName("expires_in")
    override val expiresInSeconds: Long
) : OAuthTokensInternal, Loggable {

    /**
     * Not serialized, so every instance, including a deserialized one, gets the time it was
     * created.
     */
    @Transient
    internal var receivedAtMs: Long = System.currentTimeMillis()
    /**
     * Null when accessToken is null; otherwise whatever decodeAsJwtOrNull returns, computed once.
     */
    internal val decodedAccessToken: Jwt? by lazy {
        accessToken?.let { decodeAsJwtOrNull(it) }
    }

    override fun toString() = "OAuthTokens(accessToken: ${accessToken?.safe}, refreshToken: ${refreshToken?.safe}, " +
        "expiresInSeconds: $expiresInSeconds)"
}
