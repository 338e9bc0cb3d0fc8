/*
 * Lists known card brands as a display name, RID and PIX suffix. CardTypeParser keeps entries
 * whose RID code appears anywhere in the AID, then prefers the longest display name whose RID plus
 * PIX also appears, else the first RID match in declaration order.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.tlv

// please add the type if needed, as example: MAESTRO_POS("MAESTRO", RID.VISA, "1010")
/** The type card */
internal enum class CardType(val type: String, val rid: RID, val pix: String) {
    VISA("VISA", RID.VISA, "1010"),
    MASTERCARD("MASTERCARD", RID.MASTERCARD, "1010"),
    MAESTRO("MAESTRO", RID.MASTERCARD, "3060"),
    AMERICAN_EXPRESS("AMERICAN EXPRESS", RID.AMEX, "01"),
    CB("CB", RID.CARTES_BANCAIRES, ""),
    JCB("JCB", RID.JCB, "1010"),
    DINERS("DINERS", RID.DINERS, "3010"),
    UNION_PAY("UNION PAY", RID.UNION_PAY, "01010"),
    GIROCARD("GIROCARD", RID.GIROCARD, ""),

    V_PAY("V PAY", RID.VISA, "2020"),
    VISA_ELECTRON("VISA ELECTRON", RID.VISA, "2010"),
    ELO_CREDIT("ELO", RID.ELO, "1010"),
    ELO_DEBIT("ELO", RID.ELO, "2010"),
    /**
     * Example: AID A00000000305076010 contains A000000003 followed by 05076010 and no other
     * VISA-RID PIX, so it resolves to ELO.
     */
    ELO_CREDIT_VISA("ELO", RID.VISA, "05076010"),
    ELO_DEBIT_VISA("ELO", RID.VISA, "05076020"),
    ;
}
