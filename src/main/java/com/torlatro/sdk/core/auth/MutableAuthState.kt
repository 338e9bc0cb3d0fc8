/*
 * Holds the latest auth state, starting at INITIALIZING, and overwrites it with every state the
 * registered TorlatroAuth listener reports.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.sdk.commons.state.MutableState

class MutableAuthState(auth: TorlatroAuth): MutableState<AuthState?> by MutableState.create(AuthState.INITIALIZING) {
    init {
        auth.registerAuthStateUpdateListener { newState ->
            update { newState }
        }
    }
}
