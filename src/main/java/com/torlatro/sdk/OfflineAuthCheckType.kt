package com.torlatro.sdk

/**
 * The offline check that declined a payment the reader approved offline.
 */
enum class OfflineAuthCheckType {
    READER_RESPONSE_INVALID,
    CARD_ENTRY_MODE,
    TVR,
    TSI,
    APPLICATION_EXPIRATION_DATE,
    APPLICATION_IDENTIFIER,
}
