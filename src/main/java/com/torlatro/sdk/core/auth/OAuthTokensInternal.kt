package com.torlatro.sdk.core.auth

import kotlinx.serialization.SerialName

/**
 * expiresInSeconds is a relative duration, so expiry needs the time of receipt too.
 */
interface OAuthTokensInternal {
    @SerialName("access_token")
    val accessToken: String?

    @SerialName("refresh_token")
    val refreshToken: String?

    /**
     * Duration of the access token validity from the moment it was received in seconds
     */
    @SerialName("expires_in")
    val expiresInSeconds: Long
}
