/*
 * Helpers for reader configuration: the request path per model, the one-day cache lifetime, and
 * the freshness test for a stored configuration.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import java.util.concurrent.TimeUnit

private const val URL_DATECS_CONFIG = "datecs/config"

private val CONFIGURATION_CACHE_LIFETIME = TimeUnit.DAYS.toMillis(1)

private const val SIZE_CHUNK_BIG = 1_900

internal val Log.Companion.readerConfigurator by lazy { Log.get("ReaderConfigurator") }

private const val CONTEXT_START_CRYPTOGRAPHIC_SESSION = "scs"

/**
 * Every listed model returns true.
 */
internal val ReaderModel.canSkipConfiguration
    get() = when (this) {
        ReaderModel.DatecsV1,
        ReaderModel.DatecsV2,
        ReaderModel.DatecsV3,
        ReaderModel.DatecsTouchV1,
        ReaderModel.DatecsTerminal2 -> true
    }

/**
 * Fresh only within one day and with matching software and firmware; for example, a timestamp of
 * 1000 is still fresh at 86_400_999 but stale at 86_401_000, and stale at 999.
 */
internal fun ReaderConfiguration.isUpToDate(currentTime: Long, info: ReaderSoftwareInfo) =
    currentTime >= timestamp &&
        currentTime - timestamp < CONFIGURATION_CACHE_LIFETIME &&
        info.softwareVersionName == softwareVersion &&
        info.firmwareVersion == firmwareVersion

internal fun ReaderModel.configurationUrl() = when (this) {
    ReaderModel.DatecsV1,
    ReaderModel.DatecsV2,
    ReaderModel.DatecsV3,
    ReaderModel.DatecsTouchV1,
    ReaderModel.DatecsTerminal2 -> URL_DATECS_CONFIG
}
