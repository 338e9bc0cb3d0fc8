package com.torlatro.sdk.feature.qrc.model

/**
 * The wallets whose QR codes the merchant can take; [path] names the wallet in the QRC service's
 * paths.
 */
enum class QrcPaymentType(val path: String) {
    PayPal("paypal"),
    Venmo("venmo"),
    Klarna("klarna"),
}
