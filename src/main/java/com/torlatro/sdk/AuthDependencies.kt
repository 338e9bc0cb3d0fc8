/*
 * Bundles the user config repository, HTTP client, service provider and observable authentication
 * state, so auth-related components receive them as one value.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.merchant.Authentication
import com.torlatro.sdk.core.auth.merchant.UserConfigRepository
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

data class AuthDependencies(
    val userConfigRepository: UserConfigRepository,
    val okHttpClient: OkHttpClient,
    val serviceProvider: ServiceProvider,
    val authenticationState: StateFlow<Authentication>,
)
