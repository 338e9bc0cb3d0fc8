/*
 * Decides whether a payment method may use the fast contactless flow; create returns the internal
 * implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.core.user.userconfig.UserConfig

interface FastContactlessManager {

    public companion object {

        public fun create(): FastContactlessManager =
            FastContactlessManagerImpl()
    }

    fun shouldSupportFastContactlessFlow(method: PaymentMethod, userConfig: UserConfig): Boolean
}

/**
 * Matched against the user config's beta features.
 */
internal const val BETA_FLAG_FAST_CONTACTLESS = "payments-sdk-fast-contactless-android-6"
