package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build

internal class FastContactlessManagerImpl : FastContactlessManager {

    fun UserConfig?.fastContactlessBetaFlag() =
        this?.betaFeatures?.contains(BETA_FLAG_FAST_CONTACTLESS) ?: false

    /**
     * Only contactless payments qualify, and only with the beta flag set on a device that is not a
     * Torlatro Terminal.
     */
    override fun shouldSupportFastContactlessFlow(method: PaymentMethod, userConfig: UserConfig) =
        when (method) {
            PaymentMethod.Contactless -> userConfig.fastContactlessBetaFlag() && !Build.isTorlatroTerminal()
            else -> false
        }
}
