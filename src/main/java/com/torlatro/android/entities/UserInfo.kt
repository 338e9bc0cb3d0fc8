/*
 * Groups account, organization, cash register, tax, payment and locale values behind one
 * interface. All properties are abstract, and getTerminalLocale is the only method with a body.
 * Instances are made by calling the companion like a function, as UserInfo(...), which passes its
 * thirty-eight arguments in order to UserInfoImpl. getTerminalLocale parses terminalLocaleString
 * again on every call and keeps no cached Locale.
 */
package com.torlatro.android.entities

import java.math.BigDecimal
import java.util.Locale

/**
 * An implementation must supply all thirty-eight properties, and the companion below is the shown
 * way to get one.
 */
interface UserInfo {
    val publicName: String?
    val username: String?
    val organizationName: String?
    val isOwnerAccount: Boolean
    val timeZoneId: TimeZoneId
    val cashDenominators: List<Long>
    val currency: CurrencyId
    val isCashRegisterOpen: Boolean
    val hasCashRegister: Boolean
    val isCashRegisterAdmin: Boolean
    val emailAddress: String?
    val imageUrlTemplate: String?
    val isUsesVat: Boolean
    val defaultVatPercentage: BigDecimal?
    val allowedVATPercentages: List<BigDecimal>
    val availableTaxCodes: List<TaxCode>
    val defaultTaxCode: String?
    val vatNumber: String?
    val cashDenominatorRoundingHint: Long
    val countryCallingCode: Int
    /**
     * Must contain at least two underscore-separated segments, or getTerminalLocale fails.
     */
    val terminalLocaleString: String
    val countryId: CountryId
    val betaFeatures: Set<String>
    val features: Set<String>
    val access: Access?
    val organizationSettings: OrganizationSettings?
    val userUUID: String
    val organizationUUID: String
    /**
     * Only this property and isNeedDocUpload are var, so any implementation must let callers
     * reassign them after construction, while every other value stays fixed once created.
     */
    var isNeedKyc: Boolean
    var isNeedDocUpload: Boolean
    val isShowAdvance: Boolean
    val enabledPaymentTypes: List<PaymentType>
    val isGetStartedList: Boolean
    val gratuityAmountMaxPercentage: String?
    val manualAppEvents: Map<String, String>?
    val taxationMode: TaxationMode?
    val taxationType: TaxationType?
    val refundsEnabled: Boolean?

    // Expects "language_country"; trailing empty segments are dropped
    fun getTerminalLocale(): Locale {
        val parts = terminalLocaleString.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // For "en_US" this yields Locale("en", "US"), and segments past the second, as in
        // "de_DE_x", are ignored; a string with no underscore leaves a single part, so parts[1]
        // throws ArrayIndexOutOfBoundsException.
        return Locale(parts[0], parts[1])
    }

    /**
     * Because the companion implements a 38-argument function type, callers can write
     * UserInfo(...) as if calling a constructor, and the companion itself can be passed wherever
     * such a factory function is expected.
     */
    companion object : (
        String?,
        String?,
        String?,
        Boolean,
        TimeZoneId,
        List<Long>,
        CurrencyId,
        Boolean,
        Boolean,
        Boolean,
        String?,
        String?,
        Boolean,
        BigDecimal?,
        List<BigDecimal>,
        List<TaxCode>,
        String?,
        String?,
        Long,
        Int,
        String,
        CountryId,
        Set<String>,
        Set<String>,
        Access?,
        OrganizationSettings?,
        String,
        String,
        Boolean,
        Boolean,
        Boolean,
        List<PaymentType>,
        Boolean,
        String?,
        Map<String, String>?,
        TaxationMode?,
        TaxationType?,
        Boolean?
    ) -> UserInfo {
        /**
         * Arguments reach UserInfoImpl by position, in property order, and many neighbours share a
         * type, such as the three cash register Booleans or the String? fields, so a swapped
         * argument still compiles; adding or reordering a parameter means changing this list, the
         * function type above and the interface together.
         */
        override operator fun invoke(
            publicName: String?,
            username: String?,
            organizationName: String?,
            isOwnerAccount: Boolean,
            timeZoneId: TimeZoneId,
            cashDenominators: List<Long>,
            currency: CurrencyId,
            isCashRegisterOpen: Boolean,
            hasCashRegister: Boolean,
            isCashRegisterAdmin: Boolean,
            emailAddress: String?,
            imageUrlTemplate: String?,
            isUsesVat: Boolean,
            defaultVatPercentage: BigDecimal?,
            allowedVATPercentages: List<BigDecimal>,
            availableTaxCodes: List<TaxCode>,
            defaultTaxCode: String?,
            vatNumber: String?,
            cashDenominatorRoundingHint: Long,
            countryCallingCode: Int,
            terminalLocaleString: String,
            countryId: CountryId,
            betaFeatures: Set<String>,
            features: Set<String>,
            access: Access?,
            organizationSettings: OrganizationSettings?,
            userUUID: String,
            organizationUUID: String,
            isNeedKyc: Boolean,
            isNeedDocUpload: Boolean,
            isShowAdvance: Boolean,
            enabledPaymentTypes: List<PaymentType>,
            isGetStartedList: Boolean,
            gratuityAmountMaxPercentage: String?,
            manualAppEvents: Map<String, String>?,
            taxationMode: TaxationMode?,
            taxationType: TaxationType?,
            refundsEnabled: Boolean?
        ): UserInfo = UserInfoImpl(
            publicName,
            username,
            organizationName,
            isOwnerAccount,
            timeZoneId,
            cashDenominators,
            currency,
            isCashRegisterOpen,
            hasCashRegister,
            isCashRegisterAdmin,
            emailAddress,
            imageUrlTemplate,
            isUsesVat,
            defaultVatPercentage,
            allowedVATPercentages,
            availableTaxCodes,
            defaultTaxCode,
            vatNumber,
            cashDenominatorRoundingHint,
            countryCallingCode,
            terminalLocaleString,
            countryId,
            betaFeatures,
            features,
            access,
            organizationSettings,
            userUUID,
            organizationUUID,
            isNeedKyc,
            isNeedDocUpload,
            isShowAdvance,
            enabledPaymentTypes,
            isGetStartedList,
            gratuityAmountMaxPercentage,
            manualAppEvents,
            taxationMode,
            taxationType,
            refundsEnabled
        )
    }
}
