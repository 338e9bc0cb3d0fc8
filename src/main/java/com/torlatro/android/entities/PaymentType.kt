package com.torlatro.android.entities

/**
 * Ways of taking payment an account can have enabled.
 */
enum class PaymentType {
    CARD, CASH, INVOICE, GIFTCARD, KLARNA, PAYPAL_QRC, VENMO_QRC, PAYMENT_LINK, MOBILE, CUSTOM
}
