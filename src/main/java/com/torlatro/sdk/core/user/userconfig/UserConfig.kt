/*
 * Defines the base user config plus readers that safe-cast it to optional capability interfaces,
 * returning the capability's value or else a fallback such as null, an empty string or set, or a
 * default. Readers with nullable receivers also fall back on a null config.
 */
package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.auth.TokenProviderStatus
import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.OrganizationSettings
import com.torlatro.sdk.core.user.ProactiveOffline
import java.util.Locale

/**
 * Fallback for readerNetworkTimeout, including on a null config.
 */
private const val DEFAULT_NETWORK_TIMEOUT_SECONDS = 30L

/**
 * What every user config carries; the rest is reached through the capability interfaces below.
 */
interface UserConfig {
    val userUUID: String
    val currency: CurrencyCode?
    val betaFeatures: Set<String> get() = emptySet()
}

fun UserConfig.countryId(): CountryCode = (this as? UserDetails)?.countryId ?: CountryCode.OTHER
fun UserConfig.email(): String? = (this as? UserDetails)?.emailAddress
/**
 * Comparing with true turns any null link into false.
 */
fun UserConfig.isKeyInActivated(): Boolean =
    (this as? OrganizationData)?.organizationSettings?.keyInSettings?.isActivated == true
fun UserConfig.orgSettings(): OrganizationSettings? = (this as? OrganizationData)?.organizationSettings
fun UserConfig.publicName(): String = (this as? UserDetails)?.publicName ?: ""
fun UserConfig.transactionHash(): String = (this as? ConfigurationHashes)?.transactionConfigHash ?: ""
fun UserConfig.userInfoHash(): String = (this as? ConfigurationHashes)?.userInfoHash ?: ""
/**
 * No OrganizationData or a null organizationUUID yields userUUID.
 */
fun UserConfig.principalId(): String =
    (this as? OrganizationData)?.organizationUUID ?: userUUID
fun UserConfig.terminalLocal(): Locale? =
    (this as? TerminalSettings)?.terminalLocaleString?.let {
        // Expected format: language_COUNTRY
        val locale = it.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // "en_US" gives Locale("en", "US"); "fr" or "fr_" (empty tail dropped) gives an empty
        // country.
        Locale(locale[0], locale.getOrElse(1) { "" })
    }
fun UserConfig.terminalLocalString(): String? =
    (this as? TerminalSettings)?.terminalLocaleString
/**
 * A non-null TerminalSettings set wins even if empty; otherwise the provisioning list, then an
 * empty set.
 */
fun UserConfig.supportedReaders(): Set<String> =
    (this as? TerminalSettings)?.supportedReaders
    ?: (this as? ReadersConfigurations)?.readerProvisioning?.available?.toSet()
            ?: setOf()

fun UserConfig.tokenProviderStatus(): TokenProviderStatus? = (this as? TokenProvider)?.tokenProviderStatus
fun UserConfig?.readerNetworkTimeout(): Long = (this as? ReadersConfigurations)?.networkTimeoutSeconds ?: DEFAULT_NETWORK_TIMEOUT_SECONDS
fun UserConfig.gratuityMaxPercentage(): String? = (this as? GratuityConfigurations)?.gratuityAmountMaxPercentage
/**
 * Null, not false, when the config or its reader settings are absent.
 */
fun UserConfig?.cardReaderEnabled(): Boolean? = (this as? ReadersConfigurations)?.enabled
fun UserConfig.features(): Set<String> = (this as? TerminalSettings)?.features ?: setOf()
fun UserConfig?.proactiveOffline(): ProactiveOffline? = (this as? ReadersConfigurations)?.offline?.proactiveOffline
/**
 * Null unless the config implements PosAppFlags.
 */
fun UserConfig.isGetStartedList() = (this as? PosAppFlags)?.isGetStartedList
fun UserConfig.isShowAdvance() = (this as? PosAppFlags)?.isShowAdvance
