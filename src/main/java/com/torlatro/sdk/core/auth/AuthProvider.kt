package com.torlatro.sdk.core.auth

import android.app.Activity
import com.torlatro.sdk.commons.network.Scope
import com.zalsavel.android.auth.BrowserAuthTaskSpec
import com.zalsavel.android.auth.LoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result as ZalsavelResult
import com.zalsavel.android.core.data.result.Success

/**
 * Signs the merchant in through the sign-in service and hands out its tokens.
 */
interface AuthProvider {

    fun getAccessTokenOrNull(scope: Scope, exact: Boolean): String?

    /**
     * A new access token from the refresh token held, or null when it cannot be had.
     */
    fun refreshAccessToken(): String?

    /**
     * Signs in in the browser opened from [activity]; as [enforcedUserAccount] when given.
     */
    fun login(activity: Activity, toolbarColor: Int?, enforcedUserAccount: String?, onResult: (Result<Boolean>) -> Unit)

    /**
     * Signs in with a refresh token the host app already holds.
     */
    fun login(token: String, onResult: (Result<Boolean>) -> Unit)

    fun logout(onResult: (Result<Boolean>) -> Unit)

    companion object
}

fun AuthProvider.Companion.create(auth: TorlatroAuth, scopeProvider: ScopeProvider): AuthProvider =
    object : AuthProvider {
        override fun getAccessTokenOrNull(scope: Scope, exact: Boolean): String? =
            auth.getAccessTokenOrNull(scopeProvider.scopes(scope), exact)

        override fun refreshAccessToken(): String? =
            (auth.refreshAccessToken() as? Success)?.value?.accessToken

        override fun login(activity: Activity, toolbarColor: Int?, enforcedUserAccount: String?, onResult: (Result<Boolean>) -> Unit) {
            auth.prepare(BrowserAuthTaskSpec(activity, toolbarColor))
            auth.login(LoginSpec(scopes(), enforcedUserAccount)) { onResult(it.toResult()) }
        }

        override fun login(token: String, onResult: (Result<Boolean>) -> Unit) =
            auth.login(LoginSpec(scopes(), token = token)) { onResult(it.toResult()) }

        override fun logout(onResult: (Result<Boolean>) -> Unit) =
            auth.logoutAsync { onResult(it.toResult()) }

        private fun scopes() = Scope.values().flatMap { scopeProvider.scopes(it).asList() }.distinct()

        private fun ZalsavelResult<*, Throwable>.toResult(): Result<Boolean> = when (this) {
            is Success -> Result.success(true)
            is Failure -> Result.failure(error)
        }
    }
