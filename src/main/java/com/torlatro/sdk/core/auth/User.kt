/*
 * Defines the signed-in merchant's public view (identity, optional profile image template,
 * gratuity settings and login state) and the converters that build it. The entity-layer UserConfig
 * is first mapped into a DetailedUserConfig, which copies the user fields and rekeys the
 * per-currency transaction limits. A DetailedUserConfig or a SimplifiedUserConfig is then reduced
 * to User.Info, and a DetailedUserConfig also yields User.PaymentInfo. Nested organization
 * settings are converted field by field, and any missing sub-setting stays null.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.PayPalQrcSettings
import com.torlatro.android.entities.TransactionConfigEntry
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.VenmoQrcSettings
import com.torlatro.sdk.core.payment.GratuityPercentageConfiguration
import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.userconfig.DetailedUserConfig
import com.torlatro.sdk.core.user.userconfig.SimplifiedUserConfig

/**
 * The signed-in merchant as the host app sees it.
 */
interface User {

    /**
     * Of these login states, only LoggedIn carries data, and its paymentInfo may be null.
     */
    sealed class AuthState {
        object Initial : AuthState()
        object LoggingIn : AuthState()
        data class LoggedIn(val info: Info, val paymentInfo: PaymentInfo?) : AuthState()
        object LoggedOut : AuthState()
    }

    interface Info {
        val uuid: String
        val name: String
        val imageUrl: ProfileImageUrl?
        val organizationUuid: String?
        val countryId: CountryCode?
        val currency: CurrencyCode?
    }

    /**
     * [template] holds the placeholders the image service fills in for a size.
     */
    interface ProfileImageUrl {
        val template: String
    }

    interface PaymentInfo {
        val gratuityPercentageConfiguration: GratuityPercentageConfiguration
    }
}

/**
 * Internal value types behind the interfaces; as data classes they compare equal when all fields
 * match.
 */
internal data class UserInfoImpl(
    override val uuid: String,
    override val name: String,
    override val imageUrl: User.ProfileImageUrl?,
    override val organizationUuid: String?,
    override val countryId: CountryCode?,
    override val currency: CurrencyCode?,
) : User.Info

internal data class ProfileImageUrlImpl(override val template: String) : User.ProfileImageUrl

internal data class PaymentInfoImpl(
    override val gratuityPercentageConfiguration: GratuityPercentageConfiguration,
) : User.PaymentInfo

/**
 * Merges the entity's userInfo and transactionConfig sections, together with their two hashes,
 * into one DetailedUserConfig; each currency and country value is passed to fromCode by its name.
 */
fun UserConfig.toDetailedUserConfig(): DetailedUserConfig {
    return DetailedUserConfig(
        publicName = userInfo.publicName,
        currency = CurrencyCode.Companion.fromCode(userInfo.currency.name),
        emailAddress = userInfo.emailAddress,
        imageUrlTemplate = userInfo.imageUrlTemplate,
        terminalLocaleString = userInfo.terminalLocaleString,
        countryId = CountryCode.Companion.fromCode(userInfo.countryId.name),
        betaFeatures = userInfo.betaFeatures,
        features = userInfo.features,
        organizationSettings = userInfo.organizationSettings?.toTargetOrganizationSettings(),
        userUUID = userInfo.userUUID,
        organizationUUID = userInfo.organizationUUID,
        gratuityAmountMaxPercentage = userInfo.gratuityAmountMaxPercentage,
        manualAppEvents = userInfo.manualAppEvents,
        userInfoHash = userInfoHash,
        supportedReaders = transactionConfig.supportedReaders,
        configByCurrency = transactionConfig.configByCurrency.mapKeys {
            // Keys are rebuilt from each entity currency's name; if two names resolve to the same
            // CurrencyCode, mapKeys keeps the later entry.
            CurrencyCode.Companion.fromCode(it.key.name)
        }.mapValues {
            // The inner map keeps its keys, and only each entry is converted.
            it.value.mapValues { it.value.toSdkTransactionConfigEntry() }
        },
        transactionConfigHash = transactionConfigHash,
        showAdvance = userInfo.isShowAdvance,
        getStartedList = userInfo.isGetStartedList
    )
}

/**
 * Copies the three limit fields into the SDK TransactionConfigEntry, which shares this simple
 * name, so the full package is written out.
 */
private fun TransactionConfigEntry.toSdkTransactionConfigEntry() =
    com.torlatro.sdk.core.user.TransactionConfigEntry(
        minTransactionAmount = minTransactionAmount,
        maxTransactionAmount = maxTransactionAmount,
        cardHolderEntryPanRegex = cardHolderEntryPanRegex
    )

/**
 * A null publicName becomes an empty name, and a null imageUrlTemplate gives a null imageUrl.
 */
fun DetailedUserConfig.toInfo(): User.Info {
    return UserInfoImpl(
        uuid = userUUID,
        name = publicName.orEmpty(),
        imageUrl = imageUrlTemplate?.let { ProfileImageUrlImpl(it) },
        organizationUuid = organizationUUID,
        countryId = countryId,
        currency = currency,
    )
}

/**
 * Only the user UUID and currency are read here, so name is empty, image and country are null, and
 * the user UUID also fills organizationUuid.
 */
fun SimplifiedUserConfig.toInfo(): User.Info {
    return UserInfoImpl(
        uuid = userUUID,
        name = "",
        imageUrl = null,
        organizationUuid = userUUID,
        countryId = null,
        currency = currency
    )
}

/**
 * The configured maximum gratuity percentage is the only input to the payment info.
 */
fun DetailedUserConfig.toPaymentInfo(): User.PaymentInfo = PaymentInfoImpl(
    gratuityPercentageConfiguration = GratuityPercentageConfiguration(gratuityAmountMaxPercentage)
)

/**
 * Each of the four nested settings is converted only when present; a null source gives a null
 * target.
 */
private fun OrganizationSettings.toTargetOrganizationSettings(): com.torlatro.sdk.core.user.OrganizationSettings {
    return com.torlatro.sdk.core.user.OrganizationSettings(
        klarnaInStoreSettings = klarnaInStoreSettings?.toTargetKlarnaInStoreSettings(),
        keyInSettings = keyInSettings?.toTargetKeyInSettings(),
        payPalQrcSettings = payPalQrcSettings?.toTargetPayPalQrcSettings(),
        venmoQrcSettings = venmoQrcSettings?.toTargetVenmoQrcSettings()
    )
}

/**
 * This converter and the three below copy their flags one to one into the SDK type with the same
 * simple name.
 */
fun VenmoQrcSettings.toTargetVenmoQrcSettings(): com.torlatro.sdk.core.user.VenmoQrcSettings {
    return com.torlatro.sdk.core.user.VenmoQrcSettings(
        isEnabled = isEnabled,
        isCheckoutEnabled = isCheckoutEnabled,
    )
}

fun PayPalQrcSettings.toTargetPayPalQrcSettings(): com.torlatro.sdk.core.user.PayPalQrcSettings {
    return com.torlatro.sdk.core.user.PayPalQrcSettings(
        isEnabled = isEnabled,
        isCheckoutEnabled = isCheckoutEnabled,
        isActivated = isActivated
    )
}

/**
 * eopStatus is passed through unchanged.
 */
fun com.torlatro.android.entities.KeyInSettings.toTargetKeyInSettings(): com.torlatro.sdk.core.user.KeyInSettings {
    return com.torlatro.sdk.core.user.KeyInSettings(
        isEnabled = isEnabled,
        isCheckoutEnabled = isCheckoutEnabled,
        isActivated = isActivated,
        eopStatus = eopStatus
    )
}

fun com.torlatro.android.entities.KlarnaInStoreSettings.toTargetKlarnaInStoreSettings(): com.torlatro.sdk.core.user.KlarnaInStoreSettings {
    return com.torlatro.sdk.core.user.KlarnaInStoreSettings(
        isEnabled = isEnabled,
        isCheckoutEnabled = isCheckoutEnabled,
        isActivated = isActivated
    )
}
