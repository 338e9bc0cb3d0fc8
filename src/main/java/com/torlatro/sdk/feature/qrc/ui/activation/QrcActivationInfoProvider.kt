package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * Provides the links shown during activation
 */
internal interface QrcActivationInfoProvider {
    /**
     * Keyed by link type, so each type has at most one link; null where the country has none.
     */
    val activationLinks: Map<QrcLinkType, String?>

    companion object
}
