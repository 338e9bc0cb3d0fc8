/*
 * Holds retry settings for starting configuration, a 30-second timeout and ten attempts, plus
 * configurator errors grouped as network errors.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

private const val STARTER_TAG = "ReaderConfiguratorStarter"

private const val RETRY_TIMEOUT_SEC = 30L

private const val MAX_ATTEMPTS = 10

internal val networkErrors = listOf(
    ReaderConfigurator.Error.NetworkError,
    ReaderConfigurator.Error.UnsupportedConversation,
    ReaderConfigurator.Error.EmptyResponse,
    ReaderConfigurator.Error.EmptyPayload,
    ReaderConfigurator.Error.BackendError
)
