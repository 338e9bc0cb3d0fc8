/*
 * Holds a connection-token account's config as one serializable value. It presents that value
 * through the shared UserConfig, reader, token-provider and gratuity interfaces. Fields stored
 * under their own names are exposed to those interfaces by getters, so code reading the interfaces
 * never needs this class's field names.
 */
package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.auth.TokenProviderStatus
import com.torlatro.sdk.core.user.AmountRange
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.Installments
import com.torlatro.sdk.core.user.Offline
import com.torlatro.sdk.core.user.ReaderConfig
import com.torlatro.sdk.core.user.ReaderProvisioning
import com.torlatro.sdk.core.user.TransactionConfigEntry
import kotlinx.serialization.Serializable

/**
 * The user config of a connection-token account: the merchant reference, its experiments and the
 * card reader settings from the SDK support service.
 */
@Serializable
data class SimplifiedUserConfig(
    val merchantReference: String,
    val experiments: Set<String>,
    val currencyCode: CurrencyCode?,
    val transactionReferences: Map<String, String>,
    val sourceLimits: Map<CurrencyCode?, Map<String, TransactionConfigEntry>>,
    val sourceEnabled: Boolean,
    override val readerProvisioning: ReaderProvisioning?,
    val installments: Installments?,
    val amountLimits: Map<String, Map<String, AmountRange>>?,
    override val accountTypeSelectionEnabled: Boolean,
    val offlineLimits: Offline,
    override val tokenProviderStatus: TokenProviderStatus?,
    override val readerSettings: Map<String, ReaderConfig?>,
    val maximumGratuityPercentage: String?,
    override val networkTimeoutSeconds: Long?,
) : UserConfig, ReadersConfigurations, TokenProvider, GratuityConfigurations {
    /**
     * The merchant reference serves as userUUID. Getters with no backing field are not serialized,
     * so only the stored names such as merchantReference are written.
     */
    override val userUUID: String get() = merchantReference
    override val currency: CurrencyCode? get() = currencyCode
    override val enabled: Boolean get() = sourceEnabled
    /**
     * Narrows the interface's nullable type: offline is never null here, because offlineLimits is
     * required.
     */
    override val offline: Offline get() = offlineLimits
    override val gratuityAmountMaxPercentage: String? get() = maximumGratuityPercentage
}
