/*
 * The user config as the user-config service sends it, decoded by kotlinx.serialization; absent
 * keys decode to null or empty, and UserConfigMapper turns it into the entity.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userInfo is required, and within it userUUID and organizationUUID; decoding fails without
 * them. A missing transactionConfig decodes to an empty one whose fields are all null.
 */
@Serializable
internal data class UserConfigShadow(
    val userInfo: UserInfoShadow,
    val userInfoHash: String? = null,
    val transactionConfig: TransactionConfigShadow = TransactionConfigShadow(),
    val transactionConfigHash: String? = null,
)

/**
 * SerialName strips the is prefix from the flags' keys, as in the settings DTOs.
 */
@Serializable
internal data class UserInfoShadow(
    val userUUID: String,
    val organizationUUID: String,
    val publicName: String? = null,
    val username: String? = null,
    val organizationName: String? = null,
    @SerialName("ownerAccount") val isOwnerAccount: Boolean = false,
    val timeZoneId: String = "UTC",
    val cashDenominators: List<Long> = emptyList(),
    val currency: String? = null,
    @SerialName("cashRegisterOpen") val isCashRegisterOpen: Boolean = false,
    val hasCashRegister: Boolean = false,
    @SerialName("cashRegisterAdmin") val isCashRegisterAdmin: Boolean = false,
    val emailAddress: String? = null,
    val imageUrlTemplate: String? = null,
    @SerialName("usesVat") val isUsesVat: Boolean = false,
    val defaultVatPercentage: String? = null,
    val allowedVATPercentages: List<String> = emptyList(),
    val availableTaxCodes: List<TaxCodeShadow> = emptyList(),
    val defaultTaxCode: String? = null,
    val vatNumber: String? = null,
    val cashDenominatorRoundingHint: Long = 0L,
    val countryCallingCode: Int = 0,
    val terminalLocaleString: String = "en_US",
    val countryId: String? = null,
    val betaFeatures: Set<String> = emptySet(),
    val features: Set<String> = emptySet(),
    val organizationSettings: OrganizationSettingsShadow? = null,
    @SerialName("needKyc") val isNeedKyc: Boolean = false,
    @SerialName("needDocUpload") val isNeedDocUpload: Boolean = false,
    @SerialName("showAdvance") val isShowAdvance: Boolean = false,
    val enabledPaymentTypes: List<String> = emptyList(),
    @SerialName("getStartedList") val isGetStartedList: Boolean = false,
    val gratuityAmountMaxPercentage: String? = null,
    val manualAppEvents: Map<String, String>? = null,
    val taxationMode: String? = null,
    val taxationType: String? = null,
    val refundsEnabled: Boolean? = null,
)

/**
 * code and percentage are required; the percentage stays text until the mapper turns it into a
 * BigDecimal.
 */
@Serializable
internal data class TaxCodeShadow(val code: String, val name: String? = null, val percentage: String)

/**
 * Each setting defaults to null when absent, and the mapper then leaves that setting null in the
 * entity.
 */
@Serializable
internal data class OrganizationSettingsShadow(
    val klarnaInStoreSettings: KlarnaInStoreSettingsDto? = null,
    val keyInSettings: KeyInSettingsDto? = null,
    val payPalQrcSettings: KlarnaInStoreSettingsDto? = null,
    val venmoQrcSettings: VenmoQrcSettingsDto? = null,
)
