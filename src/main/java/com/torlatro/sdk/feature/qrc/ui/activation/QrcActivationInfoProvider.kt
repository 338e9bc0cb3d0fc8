package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * Provides the links shown during activation
 */
internal interface QrcActivationInfoProvider {
    /**
     * Keyed by link type, so each type has at most one link.
     */
    fun getActivationLinks(): Map<QrcLinkType, String>

    companion object
}
