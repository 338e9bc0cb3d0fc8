package com.torlatro.sdk.core.auth

import android.app.Activity

/**
 * Starts sign-in and sign-out for the auth mode the SDK was configured with. Each call reports its
 * outcome once through its callback.
 */
interface AuthenticatorTrigger {

    fun login(activity: Activity, toolbarColor: Int?, onResult: (Result<Boolean>) -> Unit)

    /**
     * Signs in, insisting on [enforcedUserAccount].
     */
    fun login(
        activity: Activity,
        toolbarColor: Int?,
        enforcedUserAccount: String,
        onResult: (Result<Boolean>) -> Unit
    )

    /**
     * Signs in with a token the host app already holds.
     */
    fun login(token: String, onResult: (Result<Boolean>) -> Unit)

    fun logout(onResult: ((Result<Boolean>) -> Unit)?)
}
