package com.torlatro.sdk

import android.app.Activity
import androidx.lifecycle.LiveData
import com.torlatro.sdk.core.auth.User

/**
 * The SDK as the host app sees it: configure it once (usually in Application.onCreate), then sign
 * the merchant in and out and follow the auth state.
 */
interface TorlatroSDK {

    val versionName: String

    val authState: LiveData<User.AuthState>

    val isLoggedIn: Boolean

    /**
     * Opens the sign-in page in the browser; the toolbar takes [toolbarColor] when given.
     */
    fun login(activity: Activity, toolbarColor: Int? = null)

    fun login(activity: Activity, toolbarColor: Int?, enforcedUserAccount: String)

    /**
     * Signs in with a token the host app already holds.
     */
    fun login(token: String)

    fun logout(onResult: ((Result<Boolean>) -> Unit)? = null)

    fun start()

    fun stop()

    companion object : TorlatroSDK by TorlatroSDKImpl {

        fun configure(configuration: Configuration) = TorlatroSDKImpl.configure(configuration)

        fun isInitialized(): Boolean = TorlatroSDKImpl.configured

        /**
         * Headless payments, once configured with a feature that takes them.
         */
        val payments: Payments? get() = TorlatroSDKImpl.payments

        /**
         * Headless reader discovery, pairing and management, once configured.
         */
        val readerSettings: ReaderSettings? get() = TorlatroSDKImpl.readerSettings
    }
}
