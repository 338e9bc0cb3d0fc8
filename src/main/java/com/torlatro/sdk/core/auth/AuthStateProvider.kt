/*
 * Exposes where sign-in stands for one TorlatroAuth instance as an observable State, built by
 * create around a single MutableAuthState shared by every reader of authState.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.state.State
import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth

/**
 * Where the sign-in of the configured auth mode stands.
 */
interface AuthStateProvider {
    val authState: State<AuthState?>

    companion object {
        fun create(auth: TorlatroAuth): AuthStateProvider = object : AuthStateProvider {
            override val authState: State<AuthState?> = MutableAuthState(auth)
        }
    }
}
