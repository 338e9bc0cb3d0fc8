/*
 * Provider codes that CardType entries reference and that CardTypeParser searches for as
 * substrings of an AID.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.tlv

/** Registered Application Provider Identifier (RID) */
internal enum class RID(val code: String) {
    VISA("A000000003"),
    MASTERCARD("A000000004"),
    AMEX("A000000025"),
    CARTES_BANCAIRES("A000000042"),
    ELO("A000000494"),
    JCB("A000000065"),
    DINERS("A000000152"),
    UNION_PAY("A000000333"),
    GIROCARD("A000000359"),
}
