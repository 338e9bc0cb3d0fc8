/*
 * Runs sign-in and sign-out through AuthModule in coroutines on the SDK scope and reports each
 * sign-in attempt to analytics. The browser-style logins ignore the activity, toolbar color and
 * enforced account, and ask the module with a null token.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import com.torlatro.sdk.core.TorlatroScope
import kotlinx.coroutines.launch

/**
 * Sign-in with the host app's token provider: there is no browser, so every login asks the
 * provider, or takes the token given.
 */
internal class TokenProviderAuthenticatorTrigger(
    private val authModule: AuthModule,
    private val reporter: AuthAnalyticsReporter,
) : AuthenticatorTrigger {

    override fun login(activity: Activity, toolbarColor: Int?, onResult: (Result<Boolean>) -> Unit) =
        signIn(null, onResult)

    override fun login(activity: Activity, toolbarColor: Int?, enforcedUserAccount: String, onResult: (Result<Boolean>) -> Unit) =
        signIn(null, onResult)

    override fun login(token: String, onResult: (Result<Boolean>) -> Unit) = signIn(token, onResult)

    private fun signIn(token: String?, onResult: (Result<Boolean>) -> Unit) {
        TorlatroScope.sdk.launch {
            reporter.reportVerifyStarted()
            val result = runCatching { authModule.login(token) }
            // Only a true result counts as success; a false result or a thrown exception is
            // reported as token-invalid with the exception message, or NoToken when there is none,
            // e.g. a login returning false.
            when (result.getOrNull()) {
                true -> reporter.reportVerifySuccess()
                else -> reporter.reportVerifySuccessTokenInvalid(result.exceptionOrNull()?.message ?: "NoToken")
            }
            onResult(result)
        }
    }

    override fun logout(onResult: ((Result<Boolean>) -> Unit)?) {
        TorlatroScope.sdk.launch {
            // Any logout that returns without throwing is mapped to success with true.
            onResult?.invoke(runCatching { authModule.logout() }.map { true })
        }
    }
}
