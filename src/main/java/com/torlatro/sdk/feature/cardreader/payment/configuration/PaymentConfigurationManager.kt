/*
 * Defines the contract for a state machine that loads and holds card-payment configuration per
 * user. Callers feed Action values into action() and observe the resulting State, plus offline
 * limits and the reader offline config. The companion create wires up the implementation.
 * Top-level helpers build the configuration request's query parameters and turn a reader's
 * gratuity configuration into PaymentConfiguration.Gratuity. That conversion merges the response's
 * styles with the per-reader, per-user settings kept in TippingSettingsStorage, which it also
 * writes back to.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.gratuityMaxPercentage
import java.util.Locale
import java.util.concurrent.TimeUnit

import java.io.File

internal interface PaymentConfigurationManager {

    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    val defaultOfflinePaymentLimits: OfflinePaymentLimits?

    val readerV3OfflineConfiguration: OfflineConfig?

    val isOfflineConfigFound: Boolean

    companion object {
        /**
         * Only wiring: arguments pass through unchanged, except that the parser is always a new
         * PaymentConfigurationResponseParser and the analytics reporter is passed as reporter.
         */
        internal fun create(
            appInfo: AppInfo,
            platform: Platform,
            cacheFile: File,
            networkModule: NetworkModule,
            profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
            storage: TippingSettingsStorage,
            paymentConfigurationAnalyticsReporter: PaymentConfigurationAnalyticsReporter,
            debugger: PaymentConfigurationDebugger,
            offlinePaymentManager: SharedOfflinePaymentManager,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            paymentConfigurationManagerDeserializer: PaymentConfigurationManagerDeserializer,
            isUatMode: Boolean
        ): PaymentConfigurationManager =
            // The parameter following the parser keeps its default value
            PaymentConfigurationManagerImpl(
                appInfo,
                platform,
                cacheFile,
                networkModule,
                profile,
                storage,
                parser = PaymentConfigurationResponseParser.create(),
                reporter = paymentConfigurationAnalyticsReporter,
                debugger = debugger,
                offlinePaymentManager = offlinePaymentManager,
                offlineConfigurationStorage = offlineConfigurationStorage,
                paymentConfigurationManagerDeserializer = paymentConfigurationManagerDeserializer,
                isUatMode = isUatMode
            )
    }

    /**
     * Every state except NoConfiguration and Offline carries the UserConfig it concerns. Only
     * HasConfiguration holds a PaymentConfiguration, together with the offline flag, an optional
     * reader model and whether the API updated it (false by default).
     */
    sealed class State {

        class HasConfiguration(
            val user: UserConfig,
            val configuration: PaymentConfiguration,
            internal val isOffline: Boolean,
            val readerModel: ReaderModel? = null,
            val isUpdatedByApi: Boolean = false
        ) : State() {
            /**
             * Prints only the user's UUID and the offline flag, not the whole user or
             * configuration; the other toString overrides follow the same pattern.
             */
            override fun toString() = "HasConfiguration(user = (${user.userUUID}), offline = $isOffline)"
        }

        class LoadingOffline(val user: UserConfig) : State() {
            override fun toString() = "LoadingOffline(user = (${user.userUUID}))"
        }

        class Loading(val user: UserConfig) : State() {
            override fun toString() = "Loading(user = (${user.userUUID}))"
        }

        class WaitingForRetry(val user: UserConfig) : State() {
            override fun toString() = "WaitingForRetry(user = (${user.userUUID}))"
        }

        class WaitingForNetwork(internal val user: UserConfig) : State() {
            override fun toString() = "WaitingForNetwork(user = (${user.userUUID}))"
        }

        object NoConfiguration : State() {
            override fun toString() = "NoConfiguration"
        }

        object Offline : State() {
            override fun toString() = "Offline"
        }
    }

    /**
     * Inputs to the manager: connectivity changes, user update, logout and retry, request results,
     * offline load misses and per-reader tipping setting edits; Retry's toString leaves out the
     * user.
     */
    sealed class Action {

        object IsOnline : Action() {
            override fun toString() = "IsOnline"
        }

        object IsOffline : Action() {
            override fun toString() = "IsOffline"
        }

        class Retry(val user: UserConfig) : Action() {
            override fun toString() = "Retry"
        }

        class UserUpdate(val user: UserConfig) : Action() {
            override fun toString() = "UserUpdate(user = (${user.userUUID}))"
        }

        object UserLogout : Action() {
            override fun toString() = "UserLogout"
        }

        class RequestFailed(val user: UserConfig) : Action() {
            override fun toString() = "RequestFailed(user = (${user.userUUID}))"
        }

        class ConfigData(val user: UserConfig, val data: PaymentConfiguration) : Action() {
            override fun toString() = "ConfigData(user = (${user.userUUID}))"
        }

        class LoadOfflineNoFound(val user: UserConfig) : Action() {
            override fun toString() = "LoadOfflineNoFound(user = (${user.userUUID}))"
        }

        data class EnableTipping(val readerModel: ReaderModel) : Action()

        object EnableRefundTipping : Action()

        data class DisableTipping(val readerModel: ReaderModel) : Action()

        object DisableRefundTipping : Action()

        data class SelectSettingsTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType) : Action()

        data class SelectApiTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType?) : Action()

        data class UpdateTippingPresets(val readerModel: ReaderModel, val percentages: List<Int>) : Action()
    }
}

/**
 * Gratuity style names; toConfig maps the stored style ids 1, 2 and 3 to the extra, total and
 * percentage names.
 */
internal const val GRATUITY_STYLE_PERCENTAGE = "PERCENTAGE"
internal const val GRATUITY_STYLE_EXTRA = "EXTRA_AMOUNT"
internal const val GRATUITY_STYLE_TOTAL = "TOTAL_AMOUNT"
internal const val TIPPING_STYLE_PREDEFINED = "Predefined"
internal const val TIPPING_STYLE_CUSTOM_AMOUNT = "Custom"

/**
 * Query parameter names and values used by makePaymentConfigurationRequestParams, next to the
 * request path and retry tag strings.
 */
private const val REQUEST_RETRY_TAG = "PaymentConfigurationManager::Action::Retry"
private const val CONFIG_URL = "cardpayment/getconfig"
private const val SETTINGS_URL = "settings"
private const val APP_VERSION_QUERY_PARAM = "appVersion"
private const val SDK_VERSION_QUERY_PARAM = "sdkVersion"
private const val DEVICE_PLATFORM_QUERY_PARAM = "devicePlatform"
private const val ANDROID_DEVICE_PLATFORM_ID = "ANDROID"

private const val REFUND_TIPPING_FEATURE = "isRefundTippingEnabled"

/**
 * Twelve hours, i.e. 12 × 3,600,000 = 43,200,000 ms.
 */
internal val CACHE_TTL: Long = TimeUnit.HOURS.toMillis(12)
private const val REQUEST_RETRY_INTERVAL_SEC = 10L
private const val CACHE_VERSION = 2

/**
 * Created on first use and shared afterwards, so every access returns the same Log tagged
 * PaymentConfiguration.
 */
internal val Log.Companion.paymentConfiguration: Log by lazy { Log.get("PaymentConfiguration") }

/**
 * Always sends devicePlatform=ANDROID and the SDK version; appVersion is added only for non-public
 * builds, so a public build yields two entries and any other build three.
 */
fun makePaymentConfigurationRequestParams(
    appInfo: AppInfo,
    isPublicBuild: Boolean,
): Map<String, String> {
    var queryParams: Map<String, String> = mapOf(
        DEVICE_PLATFORM_QUERY_PARAM to ANDROID_DEVICE_PLATFORM_ID,
        SDK_VERSION_QUERY_PARAM to appInfo.sdkVersion,
    )
    if (!isPublicBuild) {
        queryParams = queryParams + (APP_VERSION_QUERY_PARAM to appInfo.appVersion)
    }

    return queryParams
}

private fun PaymentConfigurationResponse.GratuityStyle.mapToGratuityRequestType() =
    GratuityMapper.styleToGratuityRequestType(this)

/**
 * Returns null when the receiver or its gratuity configuration is null, when the chosen style is
 * not found or cannot become a request type, or when any available style fails to map. The
 * resolved style is written to storage before the available styles are mapped, so a later null
 * return still leaves it stored.
 */
internal fun PaymentConfigurationResponse.ReaderPaymentConfiguration?.toConfig(
    readerModel: ReaderModel,
    user: UserConfig,
    tippingSettingsStorage: TippingSettingsStorage,
) : PaymentConfiguration.Gratuity? {

    val gratuityConfig = this?.gratuityConfiguration ?: return null

    // Stored tipping style ids: 1 = extra amount, 2 = total amount, 3 = percentage
    var tipping = tippingSettingsStorage.getTippingStyle(readerModel, user.userUUID).let {
        // Unknown stored ids become null and fall through to the first available style, then to
        // the configuration's own style. For example, stored 2 gives TOTAL_AMOUNT, and stored 9
        // with no available styles gives gratuityConfig.style.
        when(it) {
            1 -> GRATUITY_STYLE_EXTRA
            2 -> GRATUITY_STYLE_TOTAL
            3 -> GRATUITY_STYLE_PERCENTAGE
            else -> null
        }
    } ?: gratuityConfig.availableStyles.firstOrNull()?.style ?: gratuityConfig.style

    // A null lookup result aborts the whole gratuity config.
    val selectedStyle = tipping.toGratuityStyle(gratuityConfig.availableStyles) ?: return null

    val selectedGachaStyle = selectedStyle.toGratuityRequestType(
        readerModel, user, tippingSettingsStorage) ?: return null

    // Persists the resolved choice with the same 1/2/3 ids read above, so a fallback style becomes
    // the stored one on the next call.
    tippingSettingsStorage.setTippingStyle(readerModel, user.userUUID, when(selectedGachaStyle) {
        is GratuityRequestType.Extra -> 1
        is GratuityRequestType.Total -> 2
        is GratuityRequestType.Percent -> 3
    })

    val styles = gratuityConfig.availableStyles.map {
        // This return exits toConfig itself, not just the lambda, so one unmappable style discards
        // the whole result.
        it.mapToGratuityRequestType() ?: return null
    }

    // maxPercentage falls back to 25 when the user value is null or not a number. allowCents is
    // true only when currencyExponent is "02", compared case-insensitively. Refund availability
    // comes from the user's beta feature flag.
    return PaymentConfiguration.Gratuity(
        readerModel = readerModel,
        settingStyle = selectedGachaStyle,
        customPercentages = tippingSettingsStorage.getCustomPercentages(readerModel, user.userUUID),
        availableStyles = styles,
        isAvailable = gratuityConfig.isGratuityAvailable,
        isEnabled = tippingSettingsStorage.isTippingEnabled(readerModel, user.userUUID),
        isRefundAvailable = user.betaFeatures.contains(REFUND_TIPPING_FEATURE),
        isRefundEnabled = tippingSettingsStorage.isRefundTippingEnabled(user.userUUID),
        maxPercentage = try {
            user.gratuityMaxPercentage()?.toInt()
        } catch (exception: NumberFormatException) {
            null
        } ?: 25,
        allowCents = gratuityConfig.currencyExponent.equals("02", true)
    )
}

private fun Int.toGratuityRequestType(
    defaultTippingPercentages: List<Int>,
    availableStyles: List<GratuityRequestType>,
) = GratuityMapper.typeToGratuityRequestType(
    this,
    defaultTippingPercentages,
    availableStyles
)

private fun String.toGratuityStyle(
    availableStyles: List<PaymentConfigurationResponse.GratuityStyle>
) = GratuityMapper.findGratuityStyle(this, availableStyles)

private fun PaymentConfigurationResponse.GratuityStyle.toGratuityRequestType(
    readerModel: ReaderModel,
    user: UserConfig,
    tippingSettingsStorage: TippingSettingsStorage,
) = GratuityMapper.styleToGratuityRequestType(
    gratuityStyle = this,
    readerModel = readerModel,
    user = user,
    tippingSettingsStorage = tippingSettingsStorage,
)

/**
 * Case-insensitive via Locale.ROOT upper-casing, so "datecs_device_2" gives DatecsV2 whatever the
 * device locale; unrecognised names give null.
 */
internal fun String.toReaderModel() = when (this.uppercase(Locale.ROOT)) {
    "DATECS_DEVICE_1" -> ReaderModel.DatecsV1
    "DATECS_DEVICE_2" -> ReaderModel.DatecsV2
    "DATECS_DEVICE_3" -> ReaderModel.DatecsV3
    "DATECS_DEVICE_TOUCH_1" -> ReaderModel.DatecsTouchV1
    "DATECS_DEVICE_TERMINAL_2" -> ReaderModel.DatecsTerminal2
    else -> null
}
