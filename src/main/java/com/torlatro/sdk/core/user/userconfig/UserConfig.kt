package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.auth.TokenProviderStatus
import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.core.user.OrganizationSettings
import com.torlatro.sdk.core.user.ProactiveOffline
import java.util.Locale

private const val DEFAULT_NETWORK_TIMEOUT_SECONDS = 30L

/**
 * Each accessor casts to an optional capability interface; a config lacking it gets the fallback
 * shown.
 */
val UserConfig.countryId: CountryCode get() = (this as? UserDetails)?.countryId ?: CountryCode.OTHER
val UserConfig.email: String? get() = (this as? UserDetails)?.emailAddress
/**
 * Missing settings or a null activation flag count as not activated.
 */
val UserConfig.isKeyInActivated: Boolean
    get() = (this as? OrganizationData)?.organizationSettings?.keyInSettings?.isActivated == true
val UserConfig.orgSettings: OrganizationSettings? get() = (this as? OrganizationData)?.organizationSettings
val UserConfig.publicName: String get() = (this as? UserDetails)?.publicName ?: ""
val UserConfig.transactionHash: String get() = (this as? ConfigurationHashes)?.transactionConfigHash ?: ""
val UserConfig.userInfoHash: String get() = (this as? ConfigurationHashes)?.userInfoHash ?: ""
/**
 * Falls back to userUUID when no organization UUID is available.
 */
val UserConfig.principalId: String
    get() = (this as? OrganizationData)?.organizationUUID ?: userUUID
/**
 * For example, "sv_SE" gives language "sv" and country "SE".
 */
val UserConfig.terminalLocal: Locale?
    get() = (this as? TerminalSettings)?.terminalLocaleString?.let {
        // Expected format: language_COUNTRY
        val locale = it.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        Locale(locale[0], locale[1])
    }
val UserConfig.terminalLocalString: String?
    get() = (this as? TerminalSettings)?.terminalLocaleString
/**
 * A non-null TerminalSettings set wins even when empty; provisioning is read only when it is null.
 */
val UserConfig.supportedReaders: Set<String>
    get() = (this as? TerminalSettings)?.supportedReaders
    ?: (this as? ReadersConfigurations)?.readerProvisioning?.available?.toSet()
            ?: setOf()

val UserConfig.tokenProviderStatus: TokenProviderStatus? get() = (this as? TokenProvider)?.tokenProviderStatus
/**
 * Defaults to 30 seconds without reader configuration.
 */
val UserConfig.readerNetworkTimeout: Long get() = (this as? ReadersConfigurations)?.networkTimeoutSeconds ?: DEFAULT_NETWORK_TIMEOUT_SECONDS
val UserConfig.gratuityMaxPercentage: String? get() = (this as? GratuityConfigurations)?.gratuityAmountMaxPercentage
val UserConfig.cardReaderEnabled: Boolean? get() = (this as? ReadersConfigurations)?.enabled
val UserConfig.features: Set<String> get() = (this as? TerminalSettings)?.features ?: setOf()
val UserConfig.proactiveOffline: ProactiveOffline? get() = (this as? ReadersConfigurations)?.offline?.proactiveOffline
val UserConfig.isGetStartedList get() = (this as? PosAppFlags)?.isGetStartedList
val UserConfig.isShowAdvance get() = (this as? PosAppFlags)?.isShowAdvance
