/*
 * Holds a merchant's full user config as one serializable value. It implements several interfaces,
 * so each consumer sees only its part: details, organization, hashes, terminal settings, gratuity
 * and app flags.
 */
package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.OrganizationSettings
import com.torlatro.sdk.core.user.TransactionConfigEntry
import kotlinx.serialization.Serializable

/**
 * The full user config of a signed-in merchant: profile, organization, terminal settings and the
 * transaction limits per currency.
 */
@Serializable
data class DetailedUserConfig(
    override val publicName: String?,
    override val currency: CurrencyCode?,
    override val emailAddress: String?,
    override val imageUrlTemplate: String?,
    override val terminalLocaleString: String?,
    override val countryId: CountryCode?,
    override val betaFeatures: Set<String>,
    override val features: Set<String>?,
    override val organizationSettings: OrganizationSettings?,
    override val userUUID: String,
    override val organizationUUID: String?,
    override val gratuityAmountMaxPercentage: String?,
    val manualAppEvents: Map<String, String>?,
    override val userInfoHash: String?,
    override val supportedReaders: Set<String>?,
    val configByCurrency: Map<CurrencyCode?, Map<String, TransactionConfigEntry>>,
    override val transactionConfigHash: String?,
    val showAdvance: Boolean,
    val getStartedList: Boolean,
) : UserConfig, UserDetails, OrganizationData, ConfigurationHashes, TerminalSettings,
    GratuityConfigurations, PosAppFlags {
    /**
     * The is-prefixed interface properties are getters over the stored flags; having no backing
     * fields, they are not serialized, and only showAdvance and getStartedList are stored.
     */
    override val isShowAdvance: Boolean get() = showAdvance
    override val isGetStartedList: Boolean get() = getStartedList
}
