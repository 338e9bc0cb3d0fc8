/*
 * Describes a user's back-office access as eight nullable strings behind an interface. Callers
 * build one by calling the companion like a function, Access(eMoney, ...), which passes the values
 * in order to AccessImpl.
 */
package com.torlatro.android.entities

/**
 * The access level the user has to each part of the back office; null where none was granted.
 */
interface Access {
    val eMoney: String?
    val apiMerchantDbaData: String?
    val apiOrganization: String?
    val invoice: String?
    val cashRegister: String?
    val library: String?
    val accountSettings: String?
    val extendedReportInsights: String?

    companion object : (String?, String?, String?, String?, String?, String?, String?, String?) -> Access {
        // The argument order matters: all eight are String?, so swapping two of them still
        // compiles.
        override fun invoke(
            eMoney: String?,
            apiMerchantDbaData: String?,
            apiOrganization: String?,
            invoice: String?,
            cashRegister: String?,
            library: String?,
            accountSettings: String?,
            extendedReportInsights: String?
        ): Access = AccessImpl(
            eMoney, apiMerchantDbaData, apiOrganization, invoice, cashRegister, library, accountSettings, extendedReportInsights
        )
    }
}
