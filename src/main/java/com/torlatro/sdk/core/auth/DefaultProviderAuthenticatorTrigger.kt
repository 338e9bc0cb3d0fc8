/*
 * Forwards sign-in and sign-out to the AuthProvider and wraps each callback so its result is
 * posted to the events loop rather than run on the provider's callback thread. Only the token
 * login reports analytics: a start before the call, then success or token-invalid once the result
 * arrives.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import com.torlatro.sdk.commons.thread.EventsLoop

/**
 * Browser and refresh-token sign-in through the sign-in service; every outcome is delivered on
 * [eventsLoop].
 */
internal class DefaultProviderAuthenticatorTrigger(
    private val authProvider: AuthProvider,
    private val eventsLoop: EventsLoop,
    private val reporter: AuthAnalyticsReporter,
) : AuthenticatorTrigger {

    override fun login(activity: Activity, toolbarColor: Int?, onResult: (Result<Boolean>) -> Unit) =
        authProvider.login(activity, toolbarColor, null, deliver(onResult))

    override fun login(activity: Activity, toolbarColor: Int?, enforcedUserAccount: String, onResult: (Result<Boolean>) -> Unit) =
        authProvider.login(activity, toolbarColor, enforcedUserAccount, deliver(onResult))

    override fun login(token: String, onResult: (Result<Boolean>) -> Unit) {
        reporter.reportVerifyStarted()
        authProvider.login(token, deliver { result ->
            result.onSuccess { reporter.reportVerifySuccess() }
                .onFailure { reporter.reportVerifySuccessTokenInvalid(it.message ?: it.javaClass.simpleName) }
            onResult(result)
        })
    }

    /**
     * A null callback still goes through deliver, which posts a no-op.
     */
    override fun logout(onResult: ((Result<Boolean>) -> Unit)?) =
        authProvider.logout(deliver { onResult?.invoke(it) })

    private fun deliver(onResult: (Result<Boolean>) -> Unit): (Result<Boolean>) -> Unit =
        { result -> eventsLoop.post { onResult(result) } }
}
