package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * Provides the links of the QR-code texts.
 */
internal interface QrcInfoProvider {
    /**
     * Keyed by link type; null where the merchant's country has no such link.
     */
    val links: Map<QrcLinkType, String?>
}
