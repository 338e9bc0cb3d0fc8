/*
 * Turns the decoded user config into its entity. Codes the SDK does not know become UNKNOWN and
 * unknown payment types, taxation modes and types are dropped.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.PayPalQrcSettings
import com.torlatro.android.entities.PaymentType
import com.torlatro.android.entities.TaxCode
import com.torlatro.android.entities.TaxationMode
import com.torlatro.android.entities.TaxationType
import com.torlatro.android.entities.TimeZoneId
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import java.math.BigDecimal

/**
 * Holds no state apart from the transaction config mapper; the default argument builds a fresh
 * one.
 */
internal class UserConfigMapper(private val transactionConfigMapper: TransactionConfigMapper = TransactionConfigMapper()) {

    /**
     * Both hashes pass through unchanged, while user info and transaction config go through their
     * own mappers.
     */
    fun map(from: UserConfigShadow): UserConfig = UserConfig(
        map(from.userInfo),
        from.userInfoHash,
        transactionConfigMapper.map(from.transactionConfig),
        from.transactionConfigHash,
    )

    private fun map(from: UserInfoShadow): UserInfo = with(from) {
        // The arguments are positional, so their order must match the UserInfo constructor, and
        // the null literals fill slots this shadow has no data for. BigDecimal(String) throws
        // NumberFormatException for a percentage that is not a decimal number, which fails the
        // whole mapping.
        UserInfo(
            publicName,
            username,
            organizationName,
            isOwnerAccount,
            TimeZoneId(timeZoneId),
            cashDenominators,
            enumOf<CurrencyId>(currency) ?: CurrencyId.UNKNOWN,
            isCashRegisterOpen,
            hasCashRegister,
            isCashRegisterAdmin,
            emailAddress,
            imageUrlTemplate,
            isUsesVat,
            defaultVatPercentage?.let(::BigDecimal),
            allowedVATPercentages.map(::BigDecimal),
            availableTaxCodes.map { TaxCode(it.code, it.name, BigDecimal(it.percentage)) },
            defaultTaxCode,
            vatNumber,
            cashDenominatorRoundingHint,
            countryCallingCode,
            terminalLocaleString,
            enumOf<CountryId>(countryId) ?: CountryId.UNKNOWN,
            betaFeatures,
            features,
            null,
            organizationSettings?.let { settings ->
                OrganizationSettings(
                    settings.klarnaInStoreSettings?.let(KlarnaInStoreSettingsMapper()::map),
                    settings.keyInSettings?.let(KeyInSettingsMapper()::map),
                    settings.payPalQrcSettings?.let {
                        // Absent flags become false, so a setting sent with only some of its flags
                        // still yields an entity.
                        PayPalQrcSettings(it.isEnabled ?: false, it.isCheckoutEnabled ?: false, it.isActivated ?: false)
                    },
                    settings.venmoQrcSettings?.let(VenmoQrcSettingsMapper()::map),
                    null,
                    null,
                    null,
                    null,
                )
            },
            userUUID,
            organizationUUID,
            isNeedKyc,
            isNeedDocUpload,
            isShowAdvance,
            enabledPaymentTypes.mapNotNull { enumOf<PaymentType>(it) },
            isGetStartedList,
            gratuityAmountMaxPercentage,
            manualAppEvents,
            enumOf<TaxationMode>(taxationMode),
            enumOf<TaxationType>(taxationType),
            refundsEnabled,
        )
    }

    /**
     * Matches names without regard to case, so a name differing from a constant only in case maps
     * to that constant, while null or an unknown name gives null.
     */
    private inline fun <reified E : Enum<E>> enumOf(name: String?): E? =
        enumValues<E>().firstOrNull { it.name.equals(name, ignoreCase = true) }
}
