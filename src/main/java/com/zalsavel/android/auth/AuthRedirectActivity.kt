package com.zalsavel.android.auth

import android.app.Activity
import android.os.Bundle

/**
 * Receives the sign-in service's redirect to the app's redirect URL (registered for this activity in
 * the app's manifest), hands it to the auth library and closes, uncovering the app again.
 */
class AuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.data?.let { (TorlatroAuth.instance as? TorlatroAuthImpl)?.onRedirect(it) }
        finish()
    }
}
