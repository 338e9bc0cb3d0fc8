/*
 * Lists card brands as constants whose value string equals the constant's own name, with UNKNOWN
 * as the final entry.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

/**
 * Silences the lint rule on enum entry naming for these constants.
 */
@Suppress("EnumEntryName")
enum class CardType(val value: String) {
    VISA("VISA"),
    MASTERCARD("MASTERCARD"),
    AMERICAN_EXPRESS("AMERICAN_EXPRESS"),
    MAESTRO("MAESTRO"),
    JCB("JCB"),
    DINERS("DINERS"),
    GIROCARD("GIROCARD"),
    V_PAY("V_PAY"),
    VISA_ELECTRON("VISA_ELECTRON"),
    CARNET("CARNET"),
    UNION_PAY("UNION_PAY"),
    CB("CB"),
    ELO("ELO"),
    ELO_CREDIT("ELO_CREDIT"),
    ELO_DEBIT("ELO_DEBIT"),
    ELO_CREDIT_VISA("ELO_CREDIT_VISA"),
    ELO_DEBIT_VISA("ELO_DEBIT_VISA"),
    HIPER("HIPER"),
    UNKNOWN("UNKNOWN")
}
