package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.gratuityMaxPercentage
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * These strings are the style names fed to findGratuityStyle when a stored tipping style id is
 * turned back into a style.
 */
internal const val GRATUITY_STYLE_PERCENTAGE = "PERCENTAGE"
internal const val GRATUITY_STYLE_EXTRA = "EXTRA_AMOUNT"
internal const val GRATUITY_STYLE_TOTAL = "TOTAL_AMOUNT"
internal const val TIPPING_STYLE_PREDEFINED = "Predefined"
internal const val TIPPING_STYLE_CUSTOM_AMOUNT = "Custom"

private const val REQUEST_RETRY_TAG = "PaymentConfigurationManager::Action::Retry"
private const val CONFIG_URL = "cardpayment/getconfig"
private const val SETTINGS_URL = "settings"
private const val APP_VERSION_QUERY_PARAM = "appVersion"
private const val SDK_VERSION_QUERY_PARAM = "sdkVersion"
private const val DEVICE_PLATFORM_QUERY_PARAM = "devicePlatform"
private const val ANDROID_DEVICE_PLATFORM_ID = "ANDROID"

private const val REFUND_TIPPING_FEATURE = "isRefundTippingEnabled"

/**
 * 12 hours, i.e. 43,200,000 ms.
 */
internal val CACHE_TTL: Long = TimeUnit.HOURS.toMillis(12)
private const val REQUEST_RETRY_INTERVAL_SEC = 10L
private const val CACHE_VERSION = 2

internal val Log.Companion.paymentConfiguration: Log by lazy { Log.get("PaymentConfiguration") }

fun makePaymentConfigurationRequestParams(
    appInfo: AppInfo,
    isPublicBuild: Boolean,
): Map<String, String> {
    // devicePlatform=ANDROID and sdkVersion are always sent; appVersion is added only for
    // non-public builds.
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

internal fun PaymentConfigurationResponse.ReaderPaymentConfiguration?.toConfig(
    readerModel: ReaderModel,
    user: UserConfig,
    tippingSettingsStorage: TippingSettingsStorage,
) : PaymentConfiguration.Gratuity? {

    // No reader config or no gratuity config means no gratuity at all.
    val gratuityConfig = this?.gratuityConfiguration ?: return null

    // Stored tipping style ids: 1 = extra amount, 2 = total amount, 3 = percentage
    var tipping = tippingSettingsStorage.getTippingStyle(readerModel, user.userUUID).let {
        // Fallback order: stored style id, then the first available style, then the config's
        // default style.
        when(it) {
            1 -> GRATUITY_STYLE_EXTRA
            2 -> GRATUITY_STYLE_TOTAL
            3 -> GRATUITY_STYLE_PERCENTAGE
            else -> null
        }
    } ?: gratuityConfig.availableStyles.firstOrNull()?.style ?: gratuityConfig.style

    // If the chosen style is not among availableStyles, the whole gratuity config is dropped.
    val selectedStyle = tipping.toGratuityStyle(gratuityConfig.availableStyles) ?: return null

    val selectedGachaStyle = selectedStyle.toGratuityRequestType(
        readerModel, user, tippingSettingsStorage) ?: return null

    // The resolved style is stored back, so the next call reads the same choice. The ids must
    // mirror the mapping above.
    tippingSettingsStorage.setTippingStyle(readerModel, user.userUUID, when(selectedGachaStyle) {
        is GratuityRequestType.Extra -> 1
        is GratuityRequestType.Total -> 2
        is GratuityRequestType.Percent -> 3
    })

    val styles = gratuityConfig.availableStyles.map {
        // This return exits toConfig, not the lambda. One unmappable style makes the whole result
        // null.
        it.mapToGratuityRequestType() ?: return null
    }

    return PaymentConfiguration.Gratuity(
        readerModel = readerModel,
        selectedStyle = selectedGachaStyle,
        customPercentages = tippingSettingsStorage.getCustomPercentages(readerModel, user.userUUID),
        styles = styles,
        gratuityAvailable = gratuityConfig.isGratuityAvailable,
        tippingEnabled = tippingSettingsStorage.isTippingEnabled(readerModel, user.userUUID),
        backFromRefundTippingAvailable = user.betaFeatures.contains(REFUND_TIPPING_FEATURE),
        backFromRefundTippingEnabled = tippingSettingsStorage.isRefundTippingEnabled(user.userUUID),
        maxTippingPercent = try {
            // A missing or non-integer value falls back to 25, e.g. "12.5" throws
            // NumberFormatException and gives 25.
            user.gratuityMaxPercentage()?.toInt()
        } catch (exception: NumberFormatException) {
            null
        } ?: 25,
        allowCents = !gratuityConfig.currencyExponent.equals("02", true)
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
    userConfig = user,
    tippingSettingsStorage = tippingSettingsStorage,
)

/**
 * Locale.ROOT keeps matching independent of the device locale. Unknown names give null.
 */
internal fun String.toReaderModel() = when (this.uppercase(Locale.ROOT)) {
    "DATECS_DEVICE_1" -> ReaderModel.DatecsV1
    "DATECS_DEVICE_2" -> ReaderModel.DatecsV2
    "DATECS_DEVICE_3" -> ReaderModel.DatecsV3
    "DATECS_DEVICE_TOUCH_1" -> ReaderModel.DatecsTouchV1
    "DATECS_DEVICE_TERMINAL_2" -> ReaderModel.DatecsTerminal2
    else -> null
}
