package com.torlatro.sdk.analytics

/**
 * Tag used for Herd operations.
 */
private const val HERD_TAG = "herd"

/**
 * Herd test endpoint.
 */
private const val HERD_TEST_ENDPOINT = "https://reports-test.example/attemptreport"
/**
 * Same path as the test endpoint; only the host differs between environments.
 */
private const val HERD_PROD_ENDPOINT = "https://reports.example/attemptreport"

/**
 * Timestamp formatting used to format dates on Herd.
 */
private const val HERD_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
/**
 * The Z pattern letter writes a numeric offset, so under UTC every formatted timestamp ends in
 * +0000.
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
private const val KEY_STARTED = "started"
private const val KEY_ENDED = "ended"

private const val KEY_SUCCESS = "success"
private const val KEY_SDK_VERSION = "sdkVersion"
private const val KEY_FAILURE_REASON = "failureReason"

private const val KEY_CLIENT_DATA = "clientData"
private const val KEY_CLIENT_DATA_COUNTRY_ID = "countryId"
/**
 * The key sent is udid, although the constant name says device id.
 */
private const val KEY_CLIENT_DATA_DEVICE_ID = "udid"
private const val KEY_CLIENT_DATA_APPLICATION_IDENTIFIER = "applicationIdentifier"
private const val KEY_CLIENT_DATA_USER_UUID = "userUuid"
private const val KEY_CLIENT_DATA_VERSION = "clientVersion"
private const val KEY_CLIENT_DATA_PLATFORM = "clientPlatform"
private const val KEY_CLIENT_DATA_MODEL = "clientModel"
private const val KEY_CLIENT_DATA_SYSTEM_VERSION = "clientSystemVersion"
private const val KEY_CLIENT_DATA_IDIOM = "clientIdiom"

private const val HERD_PLATFORM = "ANDROID"

// extra bits

private const val KEY_EXTRA = "extra"
private const val KEY_EXTRA_TRANSACTION_TYPE = "transactionType"
private const val KEY_EXTRA_TX = "tx"

/**
 * Hyphenated, unlike the camelCase keys above, so it cannot be built from a property-style name.
 */
private const val KEY_EXTRA_CREATE_CHECKOUT = "create-checkout"
