/*
 * Maps each card brand name to the RID and PIX suffix that CardTypeParser looks for inside an
 * application identifier.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

internal enum class CardType(val type: String, val rid: RID, val pix: String) {
    VISA("VISA", RID.VISA, "1010"), //A000000003 1010 : A0000000031010
    MASTERCARD("MASTERCARD", RID.MASTERCARD, "1010"), //A000000004 1010 : A0000000041010
    MAESTRO("MAESTRO", RID.MASTERCARD, "3060"), //A000000004 3060 : A0000000043060
    AMERICAN_EXPRESS("AMERICAN EXPRESS", RID.AMEX, "01"), //A000000025 01
    /**
     * An empty pix makes the RID plus pix equal to the RID alone, so this entry passes the PIX
     * filter for any AID containing its RID.
     */
    CB("CB", RID.CARTES_BANCAIRES, ""), //A000000042
    JCB("JCB", RID.JCB, "1010"), //A000000065 1010
    DINERS("DINERS", RID.DINERS, "3010"), //A000000152 3010
    UNION_PAY("UNION PAY", RID.UNION_PAY, "01010"), //A000000333 01010
    GIROCARD("GIROCARD", RID.GIROCARD, ""), //A000000359

    // V PAY: A0000000032020
    V_PAY("V PAY", RID.VISA, "2020"),

    VISA_ELECTRON("VISA ELECTRON", RID.VISA, "2010"), // A000000003 2010

    ELO_CREDIT("ELO", RID.ELO, "1010"), //A0000004941010
    ELO_DEBIT("ELO", RID.ELO, "2010"), //A0000004942010
    /**
     * These Visa-RID entries share the type "ELO" with the ELO-RID entries, so several constants
     * resolve to the same name.
     */
    ELO_CREDIT_VISA("ELO", RID.VISA, "05076010"), //A0000000030507 6010
    ELO_DEBIT_VISA("ELO", RID.VISA, "05076020") //A0000000030507 6020
}
