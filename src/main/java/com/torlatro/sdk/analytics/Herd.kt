/*
 * Builds JSON attempt reports from Herd events and chooses where they are uploaded. A caller
 * records an Event with a Type, start and end epoch milliseconds and a Result. Adapter.adapt turns
 * that event into one record: the type name, UTC timestamps, a success flag, the SDK version, any
 * failure reason, a clientData object describing user, device, app and OS, and, for payments, an
 * extra object holding the entry mode. Events of other kinds yield null, and reportsUrl lets a
 * system property override the debug-or-production choice.
 */
package com.torlatro.sdk.analytics

import android.content.Context
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Tag used for Herd operations.
 */
private const val HERD_TAG = "herd"

/**
 * Herd test endpoint.
 */
private const val HERD_TEST_ENDPOINT = "https://reports-test.example/attemptreport"
/**
 * Used by reportsUrl when isDebug is false and no override property is set.
 */
private const val HERD_PROD_ENDPOINT = "https://reports.example/attemptreport"

/**
 * Timestamp formatting used to format dates on Herd.
 */
private const val HERD_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
/**
 * Applied to the formatter in adapt, so the Z pattern renders as +0000 whatever the device zone
 * is.
 */
private const val HERD_TIMESTAMP_TIMEZONE = "UTC"

private const val HERD_TYPE_PAYMENT = "payment"
private const val HERD_TYPE_CHECKOUT = "checkout"
private const val HERD_TYPE_TTP_ATTESTATION = "ttp_android_attestation"
private const val HERD_TYPE_TTP_CONFIGURATION = "ttp_android_configuration"
private const val HERD_TYPE_TTP_CVM_LIMITS = "ttp_android_cvm_limits"
private const val HERD_TYPE_TTP_PAYMENT = "ttp_android_payment"

/**
 * Herd standard keys.
 */
private const val KEY_TYPE = "type"
/**
 * started and ended carry Event.start and Event.end, read as epoch milliseconds and formatted with
 * HERD_TIMESTAMP_FORMAT.
 */
private const val KEY_STARTED = "started"
private const val KEY_ENDED = "ended"

private const val KEY_SUCCESS = "success"
private const val KEY_SDK_VERSION = "sdkVersion"
/**
 * Filled only for Result.Failure; for a success the value is null, which org.json's put treats as
 * removing the key, so the field is absent.
 */
private const val KEY_FAILURE_REASON = "failureReason"

private const val KEY_CLIENT_DATA = "clientData"
private const val KEY_CLIENT_DATA_COUNTRY_ID = "countryId"
private const val KEY_CLIENT_DATA_DEVICE_ID = "udid"
private const val KEY_CLIENT_DATA_APPLICATION_IDENTIFIER = "applicationIdentifier"
private const val KEY_CLIENT_DATA_USER_UUID = "userUuid"
private const val KEY_CLIENT_DATA_VERSION = "clientVersion"
private const val KEY_CLIENT_DATA_PLATFORM = "clientPlatform"
private const val KEY_CLIENT_DATA_MODEL = "clientModel"
private const val KEY_CLIENT_DATA_SYSTEM_VERSION = "clientSystemVersion"
private const val KEY_CLIENT_DATA_IDIOM = "clientIdiom"

/**
 * Fixed value of clientPlatform, sent whatever the device reports.
 */
private const val HERD_PLATFORM = "ANDROID"

// extra bits

private const val KEY_EXTRA = "extra"
/**
 * Written inside the extra object from Type.Payment.entryMode.
 */
private const val KEY_EXTRA_TRANSACTION_TYPE = "transactionType"
private const val KEY_EXTRA_TX = "tx"

private const val KEY_EXTRA_CREATE_CHECKOUT = "create-checkout"

/**
 * System property that points uploads at another reports endpoint (a local stand-in) instead of the
 * environment's.
 */
internal const val REPORTS_URL_PROPERTY = "torlatro.analytics.reportsUrl"

/**
 * Timed attempt reports (a payment from authorizing to its outcome), with the client's identity.
 */
object Herd {

    /**
     * start and end go straight into Date, so they must be epoch milliseconds.
     */
    class Event(val type: Type, val start: Long, val end: Long, val result: Result) : Analytics.Event

    /**
     * Each subclass fixes name, which becomes the record's type field.
     */
    sealed class Type(internal val name: String) {
        class Payment(val entryMode: String) : Type(HERD_TYPE_PAYMENT)
    }

    sealed class Result {
        object Success : Result()
        class Failure(val reason: String) : Result()
    }

    /**
     * Turns Herd events into report records; the user values are read when each event comes.
     */
    class Adapter internal constructor(
        private val userUuid: () -> String?,
        private val countryId: () -> String?,
        private val appInfo: AppInfo,
        private val platformInfo: PlatformInfo = Platform.info
    ) : Analytics.Adapter {

        override fun adapt(context: Context, event: Analytics.Event): JSONObject? {
            if (event !is Event) return null
            // A new formatter per call keeps the non-thread-safe SimpleDateFormat unshared, and
            // Locale.US keeps digits and separators ASCII whatever the device locale is.
            val format = SimpleDateFormat(HERD_TIMESTAMP_FORMAT, Locale.US)
                .apply { timeZone = TimeZone.getTimeZone(HERD_TIMESTAMP_TIMEZONE) }
            // A smallest width of 600 dp or more reports tablet and 599 reports phone, read from
            // the configuration current at each call.
            val tablet = context.resources.configuration.smallestScreenWidthDp >= 600
            // Null values given to put, such as a missing country or user id, drop their keys
            // instead of writing JSON null; a non-payment type gets no extra.
            return JSONObject()
                .put(KEY_TYPE, event.type.name)
                .put(KEY_STARTED, format.format(Date(event.start)))
                .put(KEY_ENDED, format.format(Date(event.end)))
                .put(KEY_SUCCESS, event.result is Result.Success)
                .put(KEY_SDK_VERSION, appInfo.sdkVersion)
                .put(KEY_FAILURE_REASON, (event.result as? Result.Failure)?.reason)
                .put(
                    KEY_CLIENT_DATA, JSONObject()
                        .put(KEY_CLIENT_DATA_COUNTRY_ID, countryId())
                        .put(KEY_CLIENT_DATA_DEVICE_ID, appInfo.deviceId)
                        .put(KEY_CLIENT_DATA_APPLICATION_IDENTIFIER, context.packageName)
                        .put(KEY_CLIENT_DATA_USER_UUID, userUuid())
                        .put(KEY_CLIENT_DATA_VERSION, appInfo.appVersion)
                        .put(KEY_CLIENT_DATA_PLATFORM, HERD_PLATFORM)
                        .put(KEY_CLIENT_DATA_MODEL, platformInfo.model)
                        .put(KEY_CLIENT_DATA_SYSTEM_VERSION, platformInfo.osVersion)
                        .put(KEY_CLIENT_DATA_IDIOM, if (tablet) "tablet" else "phone")
                )
                .put(KEY_EXTRA, (event.type as? Type.Payment)?.let { JSONObject().put(KEY_EXTRA_TRANSACTION_TYPE, it.entryMode) })
        }

        companion object {
            /**
             * countryId sends the country's name, or null when the module has none; platformInfo
             * falls back to Platform.info.
             */
            fun create(userModule: UserModule, appInfo: AppInfo): Adapter =
                Adapter({ userModule.userID }, { userModule.countryId?.name }, appInfo)
        }
    }

    /**
     * Where AnalyticsWorker uploads: the test endpoint for debug builds and test environments.
     */
    internal fun reportsUrl(isDebug: Boolean): String =
        System.getProperty(REPORTS_URL_PROPERTY) ?: if (isDebug) HERD_TEST_ENDPOINT else HERD_PROD_ENDPOINT
}
