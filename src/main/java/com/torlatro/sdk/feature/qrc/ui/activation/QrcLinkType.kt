package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * The links of the activation texts; [tag] is the href that stands for the link in their HTML.
 */
enum class QrcLinkType(val tag: String) {
    READ_MORE("read_more"),
    GENERAL_TERMS("general_terms"),
    PAYMENT_TERMS("payment_terms"),
    PRIVACY_TERMS("privacy_terms"),
}
