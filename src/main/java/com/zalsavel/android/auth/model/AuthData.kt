/*
 * Bundles a set of OAuth tokens with a UserConfig into one immutable value.
 */
package com.zalsavel.android.auth.model

import com.torlatro.android.entities.UserConfig

data class AuthData(val tokens: OAuthTokens, val userConfig: UserConfig)
